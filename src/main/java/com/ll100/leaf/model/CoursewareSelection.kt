package com.ll100.leaf.model

import java.io.Serializable

/**
 * A courseware (and maybe one partition of it) chosen to be published as homework.
 */
class CoursewareSelection(val courseware: Courseware2, val partition: TestPaperPartition?, val schoolbookId: Long?, val textbookId: Long?) : Serializable {
  fun uniqId(): String = "${courseware.id}-${partition?.id}"
}
