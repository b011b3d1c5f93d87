/*
 * Fetches by GET a student's error-bag record statistics, grouped by question category, for one
 * subject and optionally one semester.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.util.ArrayList

class QuestionCategoryStatRequest: ListRequestBase<QuestionCategory>(), ApiRequest {

    fun setSemesterAndSubject(semester: Long?, subject: Long) {
        // A null semester still sends semester_id, with an empty value.
        putQueryString("semester_id", semester?.toString() ?: "")
        putQueryLong("subject_id", subject)
    }

    fun prepare() {
        endpoint = "/v3/students/errorbag/records/stat_by_question_categories"
        method = "GET"
    }

    @Throws(IOException::class)
    override fun parseBody(response: Response): ArrayList<QuestionCategory>? {
        // The reply is a JSON object. Only its question_categories array is read back into a list
        // of QuestionCategory, and its other fields are ignored.
        val jsonObject = Gson().fromJson(this.readBody(response), JsonObject::class.java) as JsonObject
        val json = jsonObject.get("question_categories").toString()
        return JsonCodec.fromJson(json, object : TypeToken<ArrayList<QuestionCategory>>() {

        }.getType()) as ArrayList<QuestionCategory>
    }
}
