/*
 * Stores a count with unitId and unitModuleId, all defaulting to zero.
 */
package com.ll100.leaf.model

class UnitStat : BaseModel() {
    var count: Int = 0
    var unitId: Long = 0
    var unitModuleId: Long = 0
}
