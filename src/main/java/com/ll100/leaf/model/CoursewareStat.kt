package com.ll100.leaf.model

/**
 * A student's homework results by courseware family.
 */
class CoursewareStat : BaseModel() {
    // Counts by name, and their total.
    var summary: List<NamedCount> = ArrayList()
    var count: Int = 0
}
