/*
 * Queries a teacher's homework list as Courseware items, and sends every filter as a query
 * parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware

class HomeworkList : ListRequestBase<Courseware>(), ApiRequest {

    fun setFilter(filter: String) {
        putQueryString("filter", filter)
    }

    fun setClazzId(clazzId: Long) {
        putQueryLong("clazz_id", clazzId)
    }

    /**
     * A null list adds nothing. Otherwise putQueryString runs once per tag with the same key, so
     * ["a", "b"] makes two calls and an empty list makes none.
     */
    fun setTagList(tagList: List<String>?) {
        if (tagList == null) {
            return
        }
        for (tag in tagList) {
            putQueryString("courseware[tag_list][]", tag)
        }
    }

    fun setTextbookId(textbookId: Long) {
        putQueryLong("courseware[textbook_id]", textbookId)
    }

    fun setLimit(limit: Int) {
        putQueryInteger("limit", limit)
    }

    fun fetch() {
        endpoint = "/v3/teachers/homeworks"
        method = "GET"
    }
}
