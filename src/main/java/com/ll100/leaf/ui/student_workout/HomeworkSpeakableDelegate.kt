package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.MediaTiming
import io.reactivex.Observable

/**
 * A screen that holds the student's paper of one homework, which HomeworkStateHelper reads, and
 * the hooks a speaking-homework preview screen answers (with no-op defaults).
 */
interface HomeworkSpeakableDelegate {
    var homeworkPaper: HomeworkPaper?

    /**
     * Called once the screen's content is set up.
     */
    fun onCreateActivity(savedInstanceState: Bundle?) {
    }

    /**
     * Whether a practice may start on this screen.
     */
    fun isSpeakableEnabled(): Observable<Boolean> = Observable.just(false)

    /**
     * A marked sentence of the text was tapped.
     */
    fun onPlaybackPositionChanged(extra: MediaTiming?) {
    }

    /**
     * The recording view went back to its start.
     */
    fun onRecordingReset() {
    }
}
