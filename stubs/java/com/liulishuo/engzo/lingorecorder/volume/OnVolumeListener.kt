// Stand-in for LingoRecorder (not served by any registry here): only the members this app calls, written from its callers.
package com.liulishuo.engzo.lingorecorder.volume

/** Called on the main thread about every 100 ms while recording. */
interface OnVolumeListener {
    /** db is 20·log10 of the RMS sample amplitude: 0 for silence, about 90 at full scale. */
    fun onVolume(db: Double)
}
