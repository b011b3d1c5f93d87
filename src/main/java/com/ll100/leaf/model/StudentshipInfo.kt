package com.ll100.leaf.model

/**
 * One of the student's class memberships.
 */
class StudentshipInfo : BaseModel()
