/*
 * Lists the three speech test kinds by their short codes.
 */
package com.ll100.leaf.model

enum class SpeechTestType {
	swt, ttt, stt
}
