/*
 * Runs one timed voice recording for a question inside a TestablePageFragment. onStart shows the
 * recording panel, starts a countdown whose completion stops the recorder, lets the record button
 * stop early outside exam mode, and starts a LingoRecorder writing a temp wav. When recording
 * stops, RecordingCallback either offers a retry or evaluates the wav, keeps the result in
 * controller.audioFiles, optionally uploads an m4a copy and moves to the next stage. onPause and
 * onStop stop the recorder and drop it, so they need onStart to have run first.
 */
package com.ll100.leaf.ui.common.testable

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SourceScope
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.RxUtils
import com.ll100.leaf.vendor.speech.PcmRecording
import com.ll100.leaf.vendor.speech.SkEgnEvaluator
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File

class AnswerRecorder(val question: Question, val recordingDir: File): ControllerBase() {

    var recorder: LingoRecorder? = null
        private set

    override fun onStart(controller: TestablePageFragment) {
        super.onStart(controller)
        panel.showRecording()

        // 按答题时限倒计时, 倒计时结束时停止录音
        val answerTimeout = question.answerTimeout!!
        RxUtils.countdown(answerTimeout)
                .subscribe({
                    panel.updateProgress(answerTimeout.toDouble() - it, answerTimeout.toDouble())
                }, IgnoreErrorConsumer, Action {
                    recorder!!.stop()
                }).addTo(compositeDisposable)

        // 主动结束录音
        panel.actionButtonTap(QuestionSpeakablePanel.ButtonState.record).subscribe {
            if (controller.paperContext.isExamMode()) {
                panel.resetWithPrompt("考试模式下录音不能提前结束")
            } else {
                recorder!!.stop()
            }
        }.addTo(compositeDisposable)

        val wavPath = FileUtils.createTempFile(".wav", recordingDir).absolutePath
        recorder = LingoRecorder()
        recorder!!.setOnRecordStopListener(RecordingCallback(controller))
        recorder!!.setOnVolumeListener(object : OnVolumeListener {
            override fun onVolume(db: Double) {
                // Only positive levels move the visualizer, which shows the distance from 30 dB:
                // 45 dB gives 15 and 20 dB gives 10.
                if (db > 0) {
                    val baseDb = 30.0
                    panel.updateVisualizer(Math.abs(db - baseDb))
                }
            }
        })
        recorder!!.start(wavPath)
    }

    override fun onPause(controller: TestablePageFragment) {
        super.onPause(controller)
        recorder!!.stop()
        recorder = null
    }

    override fun onStop(controller: TestablePageFragment) {
        super.onStop(controller)
        recorder!!.stop()
        recorder = null
    }

    private object IgnoreErrorConsumer : Consumer<Throwable>  {
        override fun accept(t: Throwable) {}
    }

    inner class RecordingCallback(private val controller: TestablePageFragment) : LingoRecorder.OnRecordStopListener {
        override fun onRecordStop(error: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
            // On error the partial file is deleted, and once the alert is answered the question is
            // shown again so the user can retry.
            val deletePath = result.outputFilePath
            if (error != null) {
                FileUtils.deleteFileByPath(deletePath)
                controller.containerActivity.alertErrorWithCallback(error).subscribe(RetryAfterErrorConsumer())
                return
            }

            if (controller.containerActivity.isFinishing) return
            // An empty or missing file is taken as blocked microphone access; it is deleted and
            // the user is asked to allow recording and try again.
            if (FileUtils.fileLength(deletePath) <= 0) {
                FileUtils.deleteFileByPath(deletePath)
                controller.containerActivity.alertDialogWithCallback("音频录制失败, 请开启录音权限重新跟读!").subscribe(RetryAfterNoPermissionConsumer())
                return
            }

            val wavFileToUpload = SkEgnEvaluator.evaluate(deletePath)
            // The evaluated wav is kept in controller.audioFiles, keyed by the question id.
            controller.audioFiles.put(question.id, wavFileToUpload)

            // 转成 m4a 后保存作答并上传
            if (controller.paperContext.shouldUploadRecording()) {
                val userInput = UserInput(question.inputs.first())
                val m4aPath = FileUtils.createTempFile(".m4a", recordingDir).absolutePath
                // Conversion and upload run on the io scheduler with errors ignored; nextStage
                // below does not wait for them.
                PcmRecording.convert(wavFileToUpload, m4aPath)
                        .map(ServerUploadMapper(userInput, m4aPath))
                        .subscribeOn(Schedulers.io())
                        .subscribe({}, IgnoreErrorConsumer)
            }

            controller.nextStage()
            panel.evaluatorVisualizerView.reset()
        }

        inner class RetryAfterErrorConsumer: Consumer<Int> {
            override fun accept(t: Int?) {
                controller.showQuestion(question)
            }
        }

        inner class RetryAfterNoPermissionConsumer: Consumer<Int> {
            override fun accept(t: Int?) {
                controller.showQuestion(question)
            }
        }

        /**
         * Ignores the converted value, records the m4a path with server as processor, then saves
         * the input to the page store and starts the upload manager.
         */
        inner class ServerUploadMapper(private val userInput: UserInput, private val m4aPath: String): Function<String, Unit> {
            override fun apply(t: String) {
                userInput.localAudioUrl = m4aPath
                userInput.processor = SourceScope.server
                controller.containerActivity.let {
                    it.paperPageData.saveUserInput(userInput)
                    it.uploadManager.upload(it)
                }
            }
        }
    }
}
