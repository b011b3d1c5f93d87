package com.ll100.leaf.data.display

import com.ll100.leaf.audio.tts.Synthesizer

/**
 * What reads a question's accessibility text aloud: the text-to-speech synthesizer.
 */
typealias DisplayInfo = Synthesizer
