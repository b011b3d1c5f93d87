/*
 * Holds a city's code and name with its province's id and name.
 */
package com.ll100.leaf.model

class City : BaseModel() {
    lateinit var code: String
    lateinit var name: String
    var provinceId: Long = 0
    lateinit var provinceName: String
}
