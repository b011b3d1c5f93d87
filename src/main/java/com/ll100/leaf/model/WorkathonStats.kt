/*
 * Stats for one workathon, with its homework stats also reachable by homework id.
 */
package com.ll100.leaf.model

class WorkathonStats : BaseModel() {

  lateinit var rowId: String

  lateinit var workathon: Workathon

  var homeworkStats: MutableList<HomeworkStats> = mutableListOf()

  val homeworkStatsMapping: Map<Long, HomeworkStats>
    get() {
      val mapping = mutableMapOf<Long, HomeworkStats>()
      for (homeworkStat in homeworkStats) {
        mapping[homeworkStat.homeworkId] = homeworkStat
      }
      return mapping
    }
}
