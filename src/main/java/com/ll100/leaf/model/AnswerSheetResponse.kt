/*
 * Wraps a student homework answer sheet and stamps both it and itself with the server time read
 * from the HTTP Date response header.
 */
package com.ll100.leaf.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.Headers

class AnswerSheetResponse(var answerSheet: StudentHomework?, headers: Headers): BaseModel()  {
    var responseDate: Date? = null
    init {
        val dateHeader = headers.get("Date")
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
        // The pattern reads the English HTTP-date form with UTC as the fallback zone, and parse
        // throws ParseException on text that does not match.
        val currentDate = sdf.parse(dateHeader)
        answerSheet?.responseDate = currentDate
        responseDate = currentDate
    }
}
