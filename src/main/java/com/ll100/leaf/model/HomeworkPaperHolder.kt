/*
 * Model wrapping one HomeworkPaper, which may be null.
 */
package com.ll100.leaf.model

class HomeworkPaperHolder(var homeworkPaper: HomeworkPaper?) : BaseModel()
