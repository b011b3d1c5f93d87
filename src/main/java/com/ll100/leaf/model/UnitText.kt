/*
 * Holds a unit's code and name; unitId may be null.
 */
package com.ll100.leaf.model

class UnitText : BaseModel() {
    lateinit var code: String
    lateinit var name: String
    var unitId: Long? = null
}
