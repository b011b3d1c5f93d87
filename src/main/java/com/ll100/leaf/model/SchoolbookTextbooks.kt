/*
 * Groups a schoolbook with its textbooks and a summary list of TextbookCourseware entries.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class SchoolbookTextbooks : BaseModel() {
    lateinit var schoolbook: Schoolbook
    var textbooks: List<Textbook> = ArrayList()
    var summary: List<TextbookCourseware> = ArrayList()
}
