package com.ll100.leaf.model

/**
 * One page of the teacher's assignments.
 */
class WorkathonInfo : BaseModel() {
  var list: ArrayList<WorkathonStats> = ArrayList()
}
