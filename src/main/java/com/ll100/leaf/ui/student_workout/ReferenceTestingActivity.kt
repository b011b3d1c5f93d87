/*
 * Shows one reference item inside a student workout and records that the student has finished it.
 * loadData reads the Reference and its HomeworkPaperStatus from the launching intent, starts the
 * spent-time counter, creates the AudioPlayer and then calls setupReference. setupReference
 * renders the formatted content and wires a submit control that depends on the media type.
 * Submitting goes through confirmSubmit's dialog, which sends a ReferenceRecordSubmit request and
 * then refetches the homework paper box. On success it stops the timer, finishes the workout
 * session and returns the updated paper to the caller.
 */
package com.ll100.leaf.ui.student_workout

import com.ll100.common.layout.ActivityLayout
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.base.FormulaCache
import com.ll100.leaf.client.ReferenceRecordSubmit
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.HomeworkPaperStatus
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.jetbrains.anko.dip

@ActivityLayout(R.layout.activity_homework_do_reference)
class ReferenceTestingActivity : BaseWorkoutActivity(), SpentTimeListener {
  val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
  val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
  val textAudioPanel: ListenTextAudioPanel by bindView(R.id.homework_audio_submit_layout)
  val referenceSubmitPanel: TestableReferenceSection by bindView(R.id.homework_reference_submit_layout)
  val videoView: CommonVideoView by bindView(R.id.reference_video_view)
  val container: LinearLayout by bindView(R.id.content_container)
  val footerView: RelativeLayout by bindView(R.id.footer_view)

  lateinit var reference: Reference
  lateinit var referenceRecord: HomeworkPaperStatus
  lateinit var audioPlayer: AudioPlayer
  private var spentTimeSubscription: Disposable? = null
  /**
   * Stores the timer disposable that SpentTimeListener sets and reads through this property.
   */
  override var spentTimeInterval: Disposable?
    get() = spentTimeSubscription
    set(value) {
      spentTimeSubscription = value
    }

  /**
   * Stays null until it is set through SpentTimeListener. updateSpentTimeText returns early while
   * it is null, but confirmSubmit reads it with !! and would throw.
   */
  override var spentTime: Long? = null

  /**
   * Disposables are cleared first so a pending submit callback cannot touch the player or views
   * after they are released.
   */
  override fun onDestroy() {
    disposables.clear()
    audioPlayer.release()
    videoView.stopVideo()
    super.onDestroy()
  }

  override fun onPause() {
    audioPlayer.pause()
    videoView.releaseVideo()
    super.onPause()
  }

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    // Both extras are required: a missing bundle throws at !!, and a value of another type throws
    // when it is cast.
    reference = (intent.extras!!.getSerializable("reference") as Reference)
    referenceRecord = (intent.extras!!.getSerializable("referenceRecord") as HomeworkPaperStatus)
    setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
    updateBottomPadding(footerView)
    coursewareNameTextView.text = reference.name
    startSpentTime()

    // The player must exist before setupReference, which calls reset on it and hands it to the
    // audio panel.
    audioPlayer = AudioPlayer()
    setupReference()
  }

  private fun setupReference() {
    audioPlayer.reset()
    // Keeps the screen awake while the student reads; nothing here clears the flag.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    container.removeAllViews()
    // Gson needs a TypeToken to keep the generic element type of the List at runtime.
    val type = object : TypeToken<List<ContentNode2>>() {}.type
    val formattedContent = JsonCodec.fromJson<List<ContentNode2>>(reference.formattedContentRaw, type)
    // Render after layout so the container width is known
    container.post {
      // Wraps text 20dp narrower than the container; for example, a 1080px container at density 3
      // gives 1080 - 60 = 1020px.
      val props = TextProps(17f, 17f, container.measuredWidth - dip(20), -1L,
          ContextCompat.getColor(this, R.color.text_primary_color))
      renderFormattedContent(formattedContent, props)
    }

    // Video and plain references use the submit panel, and audio hides it and uses the audio
    // panel's control button instead.
    when (reference.mediaType) {
      MediaType.video -> {
        videoView.visibility = View.VISIBLE
        videoView.loadVideo(reference.mediaUrl!!)
        referenceSubmitPanel.visibility = View.VISIBLE
        referenceSubmitPanel.remindText.text = "请仔细阅读文章和视频，阅读完成后点击右边按钮"
        referenceSubmitPanel.submitButton.setOnClickListener {
          // Disabling the panel blocks double submits until the dialog is cancelled or the request
          // fails.
          referenceSubmitPanel.isEnabled = false
          confirmSubmit()
        }
      }
      MediaType.audio -> {
        textAudioPanel.visibility = View.VISIBLE
        referenceSubmitPanel.visibility = View.GONE
        // The control button's click handler is attached only inside this callback, so submitting
        // is impossible until playAudio invokes it.
        textAudioPanel.playAudio(reference.mediaUrl, audioPlayer, true, {
          textAudioPanel.controlButton.setOnClickListener {
            textAudioPanel.controlButton.isEnabled = false
            confirmSubmit()
          }
        })
      }
      else -> {
        textAudioPanel.visibility = View.GONE
        referenceSubmitPanel.visibility = View.VISIBLE
        referenceSubmitPanel.submitButton.setOnClickListener {
          referenceSubmitPanel.isEnabled = false
          confirmSubmit()
        }
      }
    }
  }

  fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
    val env = RenderEnv(this, this.getStore())
    RenderListView(env).render(formattedContent, props, container, null)
  }

  override fun updateSpentTimeText() {
    spentTime ?: return
    spentTimerTextView.text = "已用时 ${DateFormats.formatDuration(spentTime!!)}"
  }

  fun confirmSubmit() {
    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setMessage("是否提交作业？")
    builder.setPositiveButton("确定") { _, _ ->
      mixpanel.trackEvent("学生开始作业练习", reference, student(), homework(), student().clazz, homework().schoolbook)

      val params = ReferenceRecordSubmit()
      params.submit()
      params.setHomework(homework().id)
      params.setReferenceRecord(referenceRecord)
      params.setSpentTime(spentTime!!.toInt())
      // The submit request runs first and the paper box is refetched only after it succeeds;
      // results arrive on the main thread, and disposables lets onDestroy cancel the chain.
      disposables.add(executeRequest(params).flatMap { requestHomeworkPaperBox() }.observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
        updateHomeworkPaper(result.homeworkPaper)
        stopSpentTimer()

        mixpanel.trackEvent("学生完成作业练习", reference, student(), homework())
        workoutSession().finish()
        val intent = Intent()
        intent.putExtra("homeworkPaper", currentHomeworkPaper())
        setResult(ReferenceActivity.REFERENCE_UPDATED, intent)
        finish()
      }, { error ->
        textAudioPanel.controlButton.isEnabled = true
        referenceSubmitPanel.isEnabled = true
        alertError(error)
      }))
    }
    // Cancel dismisses the dialog and re-enables the submit controls; no request is sent.
    builder.setNegativeButton("取消") { _, _ ->
      textAudioPanel.controlButton.isEnabled = true
      referenceSubmitPanel.isEnabled = true
    }
    showDialog(builder)
  }
}

/**
 * File-private extension that exposes the activity's store as a FormulaCache for building the
 * RenderEnv.
 */
private fun BaseWorkoutActivity.getStore(): FormulaCache = store
