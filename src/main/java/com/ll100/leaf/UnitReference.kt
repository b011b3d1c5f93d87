/*
 * Model holding schoolbook, unit module and unit ids together.
 */
package com.ll100.leaf

import com.ll100.leaf.model.BaseModel

class UnitReference(val schoolbookId: Long, val unitModuleId: Long, val unitId: Long) : BaseModel()
