/*
 * Holds a workathon head with its homework coursewares and papers, and finds a paper by homework
 * id through a map that is built from homeworkPapers on the first lookup.
 */
package com.ll100.leaf.model

class HomeworkBundle: BaseModel() {

    lateinit var workathonHead: WorkathonHead

    var homeworks: List<Courseware> = arrayListOf()
    var homeworkPapers: List<HomeworkPaper> = arrayListOf()
    var rowId: String? = null

    // Lookup by homework id, built on first use
    private var homeworkPapersMapping: MutableMap<Long, HomeworkPaper>? = null

    fun findHomeworkPaper(homeworkId: Long): HomeworkPaper? {
        prepareHomeworkPapersMapping()
        return homeworkPapersMapping?.get(homeworkId)
    }

    fun prepareHomeworkPapersMapping() {
        if(homeworkPapersMapping != null) { return }
        homeworkPapersMapping = hashMapOf()
        for (t in homeworkPapers) {
            // If two papers share a homework id, the later paper in the list wins.
            homeworkPapersMapping!![t.homeworkId] = t
        }
    }
}
