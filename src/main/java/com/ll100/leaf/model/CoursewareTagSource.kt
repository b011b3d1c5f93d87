package com.ll100.leaf.model

/**
 * A unit of a module: the coursewares carrying one of its tags belong to it.
 */
class CoursewareTagSource(var name: String = "") : BaseModel() {
    var tagList: List<String> = mutableListOf()
}
