/*
 * Immutable pair of a name and a count, stored as a model.
 */
package com.ll100.leaf.model

class NamedCount(val name: String, val count: Int) : BaseModel()
