/*
 * Holds the detail maps and recognition results for spoken tokens, and can be serialized.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.TextRecognitionResult
import java.io.Serializable

class SpeakableTokens: Serializable, Mappable {
	var tokenDetails: List<Map<String, Any>> = ArrayList()
	var tokenInfos: List<TextRecognitionResult> = ArrayList()
}
