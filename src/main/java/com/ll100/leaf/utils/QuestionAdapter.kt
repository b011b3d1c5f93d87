/*
 * Deserializes Question JSON by reading it as a QuestionTemplate first and then converting it.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionTemplate
import java.lang.reflect.Type

/**
 * Reads a Question through QuestionTemplate, whose toQuestion() copies each field across.
 */
class QuestionAdapter : JsonDeserializer<Question> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Question {
    // Passing the element through the context lets the same Gson's registered adapters read
    // QuestionTemplate's fields.
    return context.deserialize<QuestionTemplate>(json, QuestionTemplate::class.java).toQuestion()
  }
}
