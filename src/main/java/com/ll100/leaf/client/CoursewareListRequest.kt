/*
 * Builds a paginated GET of teacher coursewares filtered by textbook subject and systag, with
 * sorting, grouping and a page size. parseResponse reads the body as a JSON array and pairs it
 * with the page's last row id, taken from a response header, to form a PaginatedList.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaginatedList
import com.ll100.leaf.utils.JsonCodec
import java.lang.reflect.Type
import okhttp3.Response

class CoursewareListRequest: JsonRequest<PaginatedList<Courseware2>>(), ApiRequest {
  fun setFilter(filter: String) {
    putQueryString("filter", filter)
  }
  fun setBeforeRowId(beforeRowId: String?) {
    // A null row id adds no parameter at all.
    beforeRowId?.let {
      putQueryString("before_row_id", it)
    }
  }
  fun setGrouping(grouping: String?) {
    // Unlike setBeforeRowId, a null grouping is still handed to putQueryString.
    putQueryString("grouping", grouping)
  }
  fun setSubjectId(subjectId: Long) {
    putQueryLong("textbook[subject_id]", subjectId)
  }
  fun setSystag(systag: String) {
    putQueryString("textbook[systag]", systag)
  }
  fun setSort(sort: String) {
    putQueryString("sort", sort)
  }
  fun setLimit(limit: Int) {
    putQueryInteger("limit", limit)
  }
  fun initRequest() {
    endpoint = "/v3/teachers/coursewares"
    method = "GET"
  }
  override fun parseResponse(response: Response): PaginatedList<Courseware2> {
    val json = readBody(response)
    // TypeToken keeps the ArrayList<Courseware2> element type, which generic erasure would
    // otherwise hide from Gson.
    val type: Type = object : TypeToken<ArrayList<Courseware2>>() {}.type
    // The parsed array becomes the page items; when the pagination header is missing, the row id
    // defaults to an empty string.
    val list: ArrayList<Courseware2> = JsonCodec.fromJson2(json, type)
    // the last row id of this page is sent in a response header
    return PaginatedList<Courseware2>(response.header("x-pagination-last-row-id", ""), list)
  }
}
