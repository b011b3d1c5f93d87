package com.ll100.leaf.model

/**
 * A module of a schoolbook; its units tag the coursewares that belong to them.
 */
class UnitModule : BaseModel() {
    lateinit var name: String
    var units: List<CoursewareTagSource> = mutableListOf()

    fun getUnitTagList(): List<String> = units.flatMap { it.tagList }
}
