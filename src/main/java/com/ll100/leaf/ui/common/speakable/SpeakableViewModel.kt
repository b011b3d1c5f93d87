package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.vendor.speech.PcmRecording
import io.reactivex.Observable

/**
 * What the panels of a read-aloud screen (EvaluatorView subclasses) see of the screen. The items
 * are the marked sentences of the text; index is the current one (-1 before the first).
 *
 * The flow: observeStudyStart (e.g. play the whole text once) → selectItem(0) → for each item the
 * screen plays it (getSpeakableItem) and/or records it (evaluateItem) → onItemFinished shows its
 * score → selectItem(next) … → after the last, showRecordingPanel previews the whole recording and
 * submits it (extractEntries, play, submitEntries).
 */
interface SpeakableViewModel {
    /** The record shown (loaded, or the one just submitted). */
    var recording: SpeakableRecord?
    /** Whether the account is subscribed to the courseware; token details are matched only then. */
    var subscribed: Boolean
    /** The results of this attempt, one slot per item. */
    var evaluationResults: PcmRecording?
    var index: Int
    var scoreType: ScoreType
    /** Whether the screen's player is playing. */
    val playing: Boolean

    fun isScoreable(): Boolean

    fun currentIndex(): Int

    fun count(): Int

    fun hasNextItem(): Boolean

    /** Emits once: true to start with the first item, false to stay on the start panel. */
    fun observeStudyStart(): Observable<Boolean>

    /** Makes index the current item and shows its first panel; seek moves the player to the item. */
    fun selectItem(index: Int, seek: Boolean)

    /** Plays item index; the playback panel controls it. */
    fun getSpeakableItem(index: Int): PlaybackController

    /** Records and scores item index. */
    fun evaluateItem(index: Int): RecordingHandle

    /** The current item has been scored. */
    fun onItemFinished()

    fun canRetry(): Boolean

    /** Does the current item again. */
    fun retry()

    fun stopPlayback()

    fun showError()

    fun showRecordingPanel()

    fun showEvaluator()

    /** The results of all items, timed on the combined recording (written to evaluationResults). */
    fun extractEntries(): Observable<List<PronunciationResult>>

    /** Plays the combined recording at uri, following entries. */
    fun play(entries: List<PronunciationResult>, uri: Uri): Playable

    /** Saves the results; emits once they are kept. */
    fun submitEntries(entries: List<PronunciationResult>): Observable<String>
}
