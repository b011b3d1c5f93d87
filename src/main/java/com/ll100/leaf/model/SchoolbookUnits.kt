/*
 * Groups a schoolbook with its unit modules and a summary list of UnitStat entries.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class SchoolbookUnits : BaseModel() {
    lateinit var schoolbook: Schoolbook
    var unitModules: List<UnitModule> = ArrayList()
    var summary: List<UnitStat> = ArrayList()
}
