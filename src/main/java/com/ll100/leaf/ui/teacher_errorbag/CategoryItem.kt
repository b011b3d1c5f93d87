/*
 * Makes entries for a sectioned list: either a data row holding a QuestionCategory or a header row
 * carrying only a title string.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.SectionEntity
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.QuestionCategory

class CategoryItem : SectionEntity<QuestionCategory>, Mappable {
    constructor(t: QuestionCategory) : super(t)
    constructor(isHeader: Boolean, header: String) : super(isHeader, header)
}
