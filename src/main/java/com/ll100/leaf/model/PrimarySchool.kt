package com.ll100.leaf.model

/**
 * The user's own school; only its id is compared with a class's school.
 */
class PrimarySchool : BaseModel()
