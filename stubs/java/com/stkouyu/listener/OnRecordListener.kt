// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu.listener

/** Callbacks of SkEgnManager.startRecord and SkEgnManager.evaluate, all on the main thread. */
interface OnRecordListener {
    /** The microphone recording has begun. */
    fun onRecordStart()

    /** About every 100 ms while recording: 20·log10 of the RMS amplitude (0 silence, ~90 full scale). */
    fun onRecording(volumeDb: Double)

    /** The recording stopped; audioPath holds it as raw PCM, 16 kHz mono 16-bit. */
    fun onRecordEnd(audioPath: String)

    /**
     * The evaluation: {"coreType", "refText", "audioPath", "result": {"overall", "pronunciation",
     * "fluency", "integrity", "duration", "recognition", "sentences": [{"sentence", "overall",
     * "details": [{"word", "overall", "start", "end"}]}]}}, scores on 0..100, times in ms;
     * on failure {"errId", "error"}.
     */
    fun onResult(json: String)
}
