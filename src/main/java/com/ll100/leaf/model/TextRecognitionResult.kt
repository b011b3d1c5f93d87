/*
 * Serializable text recognition result holding an id, the recognized texts and an optional
 * accuracy.
 */
package com.ll100.leaf.model

import java.io.Serializable
import java.math.BigDecimal

class TextRecognitionResult : Serializable, Mappable {
	lateinit var uid: String
	var texts: List<String> = mutableListOf()
	var accuracy: BigDecimal? = null
}
