/*
 * Fetches the submitted record for a speakable text and wraps it in SpeakableRecordBox, so a
 * missing record is returned as a value instead of an error.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.SpeakableRecordBox
import com.ll100.leaf.utils.JsonCodec
import okhttp3.Response
import java.io.IOException
import java.text.ParseException

class SpeakableRecordsRequest : JsonRequest<SpeakableRecordBox>(), ApiRequest {

  fun setSpeakableText(speakableText: Long) {
    this.interpolations.put("speakable_text", speakableText)
  }

  fun prepare() {

    endpoint = "/v3/students/speakable_texts/{speakable_text}/records/submitted"
    method = "GET"
  }

  /**
   * A 404 yields an empty box before any other handling. Any other success decodes one
   * SpeakableRecord into a box, and remaining failures go to the base parseResponse, whose
   * handleFailure throws.
   */
  @Throws(ClientRequestException::class, IOException::class, ParseException::class)
  override fun parseResponse(response: Response): SpeakableRecordBox {
    if (response.code == 404) {
      return SpeakableRecordBox(null)
    }

    if (response.isSuccessful) {
      val model = JsonCodec.fromJson2(readBody(response), SpeakableRecord::class.java)
      return SpeakableRecordBox(model)
    } else {
      return super.parseResponse(response)
    }
  }

}
