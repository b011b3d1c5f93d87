package com.ll100.leaf.model

/**
 * A student's homework results by courseware family.
 */
class CoursewareStat : BaseModel()
