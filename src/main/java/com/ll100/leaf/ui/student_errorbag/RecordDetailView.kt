/*
 * Shows one error-bag record in an inflated layout whose height is limited to a share of the
 * screen. The limit is computed once at construction, and onMeasure clamps each incoming height to
 * it. bindRecord builds a question state from the record and hands it to a footer view, so env
 * must be set before bindRecord is called.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.ErrorbagRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.testable.FooterErrorBagView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionState
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView

class RecordDetailView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
  lateinit var env: RenderEnv

  val detailLayout: RelativeLayout by bindView(R.id.record_detail_open_layout)
  val contentLayout: ScrollView by bindView(R.id.record_detail_content_view)
  val detailOpenText: TextView by bindView(R.id.record_detail_open_text)
  val correctAnswerLayout: LinearLayout by bindView(R.id.record_detail_correct_answer_layout)
  val removeButtton: TextView by bindView(R.id.record_detail_remove_button)
  val removeTextView: TextView by bindView(R.id.record_detail_remove_text)

  var audioPlayer: AudioPlayer = AudioPlayer()
  private var maxHeight = -1F
  private var heightRatio = 0.6F

  init {
    LayoutInflater.from(context).inflate(R.layout.view_record_detail, this)
    // With a 0.6 ratio, a 2000-pixel screen gives a 1200-pixel limit; a null context throws here
    // because of the !! operator.
    maxHeight = heightRatio * ScreenUtils.screenHeight(context!!)
  }

  fun bindRecord(props: QuestionProps, record: ErrorbagRecord) {
    correctAnswerLayout.visibility = View.VISIBLE
    // Clears the earlier footer so that binding again does not stack views.
    correctAnswerLayout.removeAllViews()

    val state = QuestionState()
    state.question = record.question
    state.explanation = record.interpretation.findQuestionDetail(record.question.questionId)
    // Clearing first leaves the state with only this record's answer inputs.
    state.inputs.clear()
    state.inputs.addAll(record.answerInputs)

    val footerLayout = FooterErrorBagView(env)
    footerLayout.bind(props, state)
    correctAnswerLayout.addView(footerLayout)
  }

  // Caps the measured height at a fraction of the screen height.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    var heightSize = MeasureSpec.getSize(heightMeasureSpec)
    // Heights at or below the limit pass through unchanged, so a 1500 size against a 1200 limit
    // becomes 1200 while the original mode is kept.
    if (!(heightSize <= maxHeight)) {
      heightSize = maxHeight.toInt()
    }

    val maxHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode)
    super.onMeasure(widthMeasureSpec, maxHeightSpec)
  }
}

/**
 * Supplies the id used above to find the record's explanation.
 */
private val Question.questionId: Long
  get() = id
