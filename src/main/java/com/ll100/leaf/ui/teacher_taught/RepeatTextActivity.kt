/*
 * Overview screen for repeat-text courseware, built on the shared speakable study base.
 * requestSpeakableJson fetches the repeat text by courseware token, stores it in speakableText and
 * emits "OK". Study starts at once, and selecting an item only records its index. The redo layout
 * opens RepeatTextTestingActivity for the recorded practice.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.ui.common.speakable.PlaybackController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class RepeatTextActivity : TeacherStudySpeakableBaseActivity() {

    private fun launchTestingActivity() {
        startActivityForResult(
                intentFor<RepeatTextTestingActivity>("courseware" to courseware, "schoolbook" to schoolbook),
                0
        )
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        // listOfNotNull drops a null subhead, so the title is the fixed label alone, or the label
        // and subhead joined by " - ".
        coursewareTypeTitle.text = listOfNotNull("课本跟读", courseware.subhead).joinToString(" - ")
        footerSection.redoInfoLayout.setOnClickListener { launchTestingActivity() }
    }

    override fun observeStudyStart(): Observable<Boolean> {
        return Observable.just(true)
    }

    override fun selectItem(index: Int, seek: Boolean) {
        this.index = index
    }

    override fun getSpeakableItem(index: Int): PlaybackController {
        // Throws NotImplementedError if called, since this screen builds no per-item playback.
        throw NotImplementedError("should never invoke!")
    }

    override fun requestSpeakableJson(): Observable<String> {
        // The score type comes from the courseware standard and is set before the request is sent.
        scoreType = courseware.standard
        val request = RepeatTextRequest()
        request.initRequest()
        request.setToken(courseware.token)
        return executeRequest(request).map { repeatText ->
            speakableText = repeatText

            "OK"
        }
    }

    override fun onItemFinished() {}
}
