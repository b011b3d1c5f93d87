/*
 * Shows a speech-text courseware for teacher study. requestSpeakableJson fetches the text with the
 * courseware token and stores it in speakableText, and study start emits true at once. The title
 * is a fixed label joined with the subhead. Tapping the redo area opens SpeechTextTestingActivity
 * with the same courseware and schoolbook.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.PlaybackController
import io.reactivex.Observable
import org.jetbrains.anko.intentFor

class SpeechTextActivity: TeacherStudySpeakableBaseActivity() {
    private fun startTestingActivity() {
        // Courseware and schoolbook go in as extras so the testing screen can load the same text;
        // the request code is 0.
        startActivityForResult(intentFor<SpeechTextTestingActivity>(
                "courseware" to courseware,
                "schoolbook" to schoolbook
        ), 0)
    }

    /**
     * Only the index is stored: no highlight and no panel, unlike SpeechTextTestingActivity.
     */
    override fun selectItem(index: Int, isman: Boolean) {
        this.index = index
    }

    override fun onItemFinished() {}

    override fun observeStudyStart(): Observable<Boolean> {
        return Observable.just(true);
    }

    override fun getSpeakableItem(index: Int): PlaybackController {
        throw NotImplementedError("should never invoke!")
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        // listOfNotNull drops a null subhead, so the title is then the label alone, with no
        // trailing " - ".
        coursewareTypeTitle.text = listOfNotNull("课本朗读", courseware.subhead).joinToString(" - ");
        footerSection.redoInfoLayout.setOnClickListener {
            startTestingActivity()
        }
    }



    override fun requestSpeakableJson(): Observable<String> {
        // scoreType is set as soon as this method is called, before the request emits.
        scoreType = courseware.standard;
        // The response text is kept in speakableText; the emitted "OK" only marks that the load
        // finished.
        return executeRequest(SpeechTextRequest().apply {
            prepare()
            setToken(courseware.token)

        }).map { remoteText ->
            speakableText = remoteText;
            "OK"
        }
    }
}
