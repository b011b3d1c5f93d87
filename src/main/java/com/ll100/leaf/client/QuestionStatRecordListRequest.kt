/*
 * Builds a paginated GET of question stat records for one class, narrowed by any combination of
 * optional filters. Most of the optional setters add nothing when given null or an empty string,
 * though a null semester is still sent as an empty value. parseResponse decodes the body as a JSON
 * array and wraps it in a PaginatedList together with the last row id from a response header.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.PaginatedList
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.utils.JsonCodec
import java.lang.reflect.Type
import okhttp3.Response

class QuestionStatRecordListRequest: JsonRequest<PaginatedList<QuestionStatistic>>(), ApiRequest {
  fun setQuestionCategory(questionCategory: QuestionCategory?) {
    questionCategory?.let {
      putQueryLong("question[category_id]", it.id)
    }
  }
  fun setKnowledge(knowledge: KnowledgePoint?) {
    knowledge?.let {
      putQueryLong("question[knowledge_id]", it.id)
    }
  }
  fun setBeforeRowId(beforeRowId: String?) {
    beforeRowId?.let {
      putQueryString("before_row_id", it)
    }
  }
  fun setSchoolbookId(schoolbook: Schoolbook?) {
    schoolbook?.let {
      putQueryLong("schoolbook_id", it.id)
    }
  }
  fun setSemesterId(semesterId: Long?) {
    putQueryString("semester_id", semesterId?.toString() ?: "")
  }
  fun setSort(sort: String) {
    putQueryString("sort", sort)
  }
  // a selected courseware takes precedence over its textbook
  fun setCoursewareFilter(textbook: Textbook?, courseware: Courseware?) {
    // Example: textbook 5 with no courseware sends courseware[textbook_id]=5; any non-null
    // courseware sends only courseware[id]; both null adds nothing.
    if (textbook != null && courseware == null) {
      putQueryLong("courseware[textbook_id]", textbook.id)
    } else if (courseware != null) {
      putQueryLong("courseware[id]", courseware.id)
    }
  }
  /**
   * Takes the day count as text; an empty string leaves this filter off.
   */
  fun setSinceDays(time: String) {
    if (time.isNotEmpty()) {
      putQueryString("since_num_days_ago", time)
    }
  }
  fun setTagFilter(unitModule: UnitModule?, tagSource: CoursewareTagSource?) {
    // A tag source wins over a unit module. Each tag is appended under the repeated
    // courseware[tag_list][] key, so a module with tags a and b yields two entries.
    if (unitModule != null && tagSource == null) {
      for (tag in unitModule.getUnitTagList()) {
        putQueryString("courseware[tag_list][]", tag)
      }
    } else if (tagSource != null) {
      for (tag in tagSource.tagList) {
        putQueryString("courseware[tag_list][]", tag)
      }
    }
  }
  fun setWrongPercent(wrongPercent: String) {
    // Empty input skips the wrong-percent threshold.
    if (wrongPercent.isNotEmpty()) {
      putQueryString("clazz_wrong_percent_gteq", wrongPercent)
    }
  }
  fun setLimit(limit: Int) {
    putQueryString("limit", limit.toString())
  }
  fun setClazz(clazz: Clazz) {
    interpolations["clazz"] = clazz.id
  }
  fun initRequest() {
    endpoint = "/v3/teachers/{clazz}/question_stat_records"
    method = "GET"
  }
  override fun parseResponse(response: Response): PaginatedList<QuestionStatistic> {
    val json = readBody(response)
    // The anonymous TypeToken subclass captures ArrayList<QuestionStatistic>, so JsonCodec can
    // decode each element as a QuestionStatistic.
    val type: Type = object : TypeToken<ArrayList<QuestionStatistic>>() {}.type
    // When the x-pagination-last-row-id header is absent, the page's row id is an empty string.
    val list: ArrayList<QuestionStatistic> = JsonCodec.fromJson2(json, type)
    // the last row id of this page is sent in a response header
    return PaginatedList<QuestionStatistic>(response.header("x-pagination-last-row-id", ""), list)
  }
}
