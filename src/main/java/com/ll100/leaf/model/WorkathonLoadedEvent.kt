package com.ll100.leaf.model

import org.joda.time.DateTime

/**
 * Posted when a teacher's assignment list has been loaded for the given date.
 */
class WorkathonLoadedEvent(val workathonInfo: WorkathonInfo, val date: DateTime)
