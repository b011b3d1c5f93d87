package com.ll100.leaf.model

/**
 * A homework as its teacher or student sees it (publish, confirm, allow showing the answers).
 */
class HomeworkInfo : BaseModel() {
    lateinit var homework: Courseware
    var homeworkPapers: List<HomeworkPaper> = ArrayList()
}
