/*
 * Gives empty defaults for the start and success callbacks of engine setup.
 */
package com.ll100.leaf.ui.common.speakable

import com.stkouyu.listener.OnInitEngineListener

interface SpeechEngineListener: OnInitEngineListener {
	override fun onStartInitEngine() { }
	override fun onInitEngineSuccess() { }
}
