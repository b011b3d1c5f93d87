/*
 * Fetches one page of question boxes from the teacher storehouse by GET, with filters as query
 * parameters. Null or empty filters add nothing, so only the filters that are given are sent. The
 * reply is a JSON array of QuestionDetail. The last row id of a page comes back in a header, and
 * passing it to setBeforeRowId asks for the rows before it.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.PaginatedList
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.util.ArrayList

class QuestionBoxesRequest: JsonRequest<PaginatedList<QuestionDetail>>(), ApiRequest {

    fun setBeforeRowId(beforeRowId: String?) {
        if (beforeRowId != null) {
            putQueryString("before_row_id", beforeRowId)
        }
    }

    fun setCategoryId(categoryId: Long?) {
        if (categoryId != null) {
            putQueryLong("question[category_id]", categoryId)
        }
    }

    fun setCourseware(courseware: Courseware2?) {
        if (courseware != null) {
            putQueryLong("courseware[id]", courseware.id)
        }
    }

    fun setKnowledges(knowledges: List<KnowledgePoint>) {
        if (!knowledges.isEmpty()) {
            for (knowledge in knowledges) {
                // Each knowledge adds another question[knowledge_id] value under the same key.
                putQueryLong("question[knowledge_id]", knowledge.id)
            }
        }
    }

    fun setLimit(limit: Int) {
        putQueryString("limit", limit.toString())
    }

    fun setPrimary(primary: Boolean) {
        putQueryBoolean("question[primary]", primary)
    }

    fun setSchoolbookId(schoolbookId: Long) {
        putQueryLong("textbook[schoolbook_id]", schoolbookId)
    }

    fun setCoursewareTags(coursewareTags: List<String>?) {
        if (coursewareTags != null) {
            for (coursewareTag in coursewareTags) {
                putQueryString("courseware[tag_list][]", coursewareTag)
            }
        }
    }

    fun prepare() {
        endpoint = "/v3/teachers/storehouse/question_boxes"
        method = "GET"
    }

    @Throws(IOException::class)
    override fun parseResponse(response: Response): PaginatedList<QuestionDetail> {
        // The TypeToken keeps the ArrayList<QuestionDetail> element type at run time, which a
        // plain class literal would lose to erasure.
        val listType = object : TypeToken<ArrayList<QuestionDetail>>() {

        }.getType()
        var questions = JsonCodec.fromJson<ArrayList<QuestionDetail>>(readBody(response), listType)
        // A missing x-pagination-last-row-id header gives an empty string as the cursor.
        return PaginatedList(response.header("x-pagination-last-row-id", ""), questions as ArrayList<QuestionDetail>)
    }
}
