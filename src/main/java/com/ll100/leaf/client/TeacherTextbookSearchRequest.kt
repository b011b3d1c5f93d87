/*
 * Searches textbooks for a teacher as Textbook entries, with each setter adding query parameters
 * before the GET. The list setters add one entry per element under a bracketed key.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.Textbook

class TeacherTextbookSearchRequest : ListRequestBase<Textbook>(), ApiRequest {
    fun setFilter(filter: String) {
        putQueryString("filter", filter)
    }

    fun setFactions(factions: List<String>) {
        for (it in factions) {
            putQueryString("factions[]", it)
        }
    }

    fun setLookupBy(lookupByList: List<String>) {
        for (it in lookupByList) {
            putQueryString("lookup_by[]", it)
        }
    }

    fun setSubjectId(subjectId: Long) {
        putQueryLong("subject_id", subjectId)
    }

    /**
     * Sets the courseware type to TestPaper; this class has no setter for any other type.
     */
    fun setCoursewareTypeTestPaper() {
        putQueryString("courseware[type]", "TestPaper")
    }

    fun addTagList(tagSource: CoursewareTagSource?) {
        // A null tag source adds nothing. Otherwise each tag is added on its own under
        // courseware[tag_list][].
        val source = tagSource ?: return
        for (it in source.tagList) {
            putQueryString("courseware[tag_list][]", it)
        }
    }

    fun setSchoolbookId(schoolbookId: Long) {
        putQueryLong("schoolbook_id", schoolbookId)
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/textbooks"
        method = "GET"
    }
}
