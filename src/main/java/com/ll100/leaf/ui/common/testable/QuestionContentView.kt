/*
 * Renders the area under a question: an optional comment label, a correct-answer row and an
 * explanation section, stacked in an inflated layout. Both bind methods style the container, store
 * the state and props, and narrow the content width. Each then gathers groups of child views for
 * showViews, which clears the layout and hides the view when every group is null. source and props
 * are lateinit, so the builder methods work only after a bind call.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.ui.common.widget.CommentLabelView
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.ScreenUtils
import org.jetbrains.anko.dip

class QuestionContentView(val env: RenderEnv) : LinearLayout(env.context) {
  lateinit var props: TextProps
  lateinit var source: QuestionState
  lateinit var paperContext: PaperContext

  val contentLayout: LinearLayout
    get() = findViewById(R.id.question_content_layout)
  val container: LinearLayout
    get() = findViewById(R.id.question_content_container)
  val leftDivider: View
    get() = findViewById(R.id.left_divider)

  init {
    LayoutInflater.from(env.context).inflate(R.layout.content_common_layout, this)
  }

  fun bind(originProps: TextProps, source: QuestionState): QuestionContentView {
    container.setBackgroundColor(ContextCompat.getColor(context, R.color.callout_background_color))
    leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_teacher))

    this.source = source
    // Content width is the screen width minus 95dp. The passed props object is changed in place,
    // so the caller sees the new width too.
    originProps.contentWidth = ScreenUtils.screenWidth(context) - ScreenUtils.dpToPx(context, 95.toFloat())
    this.props = originProps

    // A null group from collectViews still goes into the list; showViews drops it and hides this
    // view if nothing remains.
    val views = listOf(collectViews())
    showViews(ArrayList(views))
    return this
  }

  fun bindWithAnswers(
    originProps: TextProps,
    source: QuestionState,
    answerSheet: StudentHomework?,
    homeworkId: Long?,
    userBaseActivity: BaseActivity3
  ): QuestionContentView {
    container.setBackgroundColor(ContextCompat.getColor(context, R.color.callout_background_color))
    leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_teacher))

    this.source = source
    originProps.contentWidth = ScreenUtils.screenWidth(context) - ScreenUtils.dpToPx(context, 95.toFloat())
    this.props = originProps

    val answerViews = buildAnswerViews(answerSheet, homeworkId, userBaseActivity)
    // Answer views come first, so the comment label appears above the correct answer and
    // explanation.
    val views = listOf(answerViews, collectViews())

    showViews(ArrayList(views))
    return this
  }

  fun collectViews(): List<LinearLayout>? {
    val list = ArrayList<LinearLayout>()
    // Without an explanation, neither the answer row nor the explanation section is built.
    if (source.explanation == null) {
      return null
    }

    buildCorrectAnswerView()?.let { list.add(it) }
    buildExplanationView()?.let { list.add(it) }

    return if (list.isEmpty()) null else list
  }

  fun buildAnswerViews(
    answerSheet: StudentHomework?,
    homeworkId: Long?,
    userBaseActivity: BaseActivity3
  ): List<LinearLayout>? {
    val commentLabelView = CommentLabelView(context)
    commentLabelView.bind(source, answerSheet, homeworkId, userBaseActivity)

    val list = ArrayList<LinearLayout>().apply {
      // The label is kept only if its own bind left it visible. An empty list becomes null, so
      // showViews treats it as absent.
      if (commentLabelView.visibility != View.GONE) add(commentLabelView)
    }
    return if (list.isEmpty()) null else list
  }

  fun buildCorrectAnswerView(): QuestionFooterView? {
    val explanation = source.explanation ?: return null
    val correctInputs = explanation.correctInputs
    // Alternatives of each correct input are joined with " 或 ", and inputs with ", ". For example,
    // inputs [a, b] and [c] give "a 或 b, c". Repeat questions, or questions with no correct
    // inputs, show "略".
    val correctAnswerText = if (!correctInputs.isNullOrEmpty() && source.question.type != QuestionType.repeat) {
      correctInputs.map { input ->
        input.displayAnswers.orEmpty().joinToString(" 或 ")
      }.joinToString(", ")
    } else "略"

    return QuestionFooterView(context).apply { showAnswer(correctAnswerText) }
  }

  fun buildExplanationView(): ContentSectionView? {
    val explanation = source.explanation
    val formattedExplan = explanation?.formattedExplan.orEmpty()

    // Children go in the order video, audio, formatted text. Each media view gets a 10dp bottom
    // margin only when text follows it. If no child qualifies, null is returned and no section is
    // made.
    return ArrayList<View>().apply {
      if (explanation?.explanMediaType == MediaType.video) {
        add(CommonVideoView(env.context).apply {
          loadVideo(explanation.explanMediaUrl!!)
          layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ).apply {
            setMargins(0, 0, 0, if (formattedExplan.isEmpty()) 0 else context.dip(10))
          }
        })
      }

      if (explanation?.explanMediaType == MediaType.audio) {
        add(TestableAudioPanel(env.context).apply {
          layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ).apply {
            // The top margin of 30 is raw pixels, unlike the dip-converted bottom margin.
            setMargins(0, 30, 0, if (formattedExplan.isEmpty()) 0 else context.dip(10))
          }
          load(explanation.explanMediaUrl!!)
        })
      }

      if (formattedExplan.isNotEmpty()) {
        add(ExplanView(env).apply {
          bind(formattedExplan, props)
          layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
        })
      }
    }.takeIf { it.isNotEmpty() }?.let { views ->
      LinearLayout(env.context).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
      }.let { layout ->
        ContentSectionView(context).apply { setSection("答案详解", layout) }
      }
    }
  }

  fun showViews(viewList: ArrayList<List<LinearLayout>?>) {
    val list = ArrayList<LinearLayout>()
    // Old children are removed first, so rebinding replaces content rather than appending to it.
    contentLayout.removeAllViews()

    // Both builders turn empty groups into null, so any non-null group means there is something to
    // show.
    val hasData = viewList.filterNotNull().isNotEmpty()
    if (!hasData) {
      visibility = View.GONE
      return
    }

    visibility = View.VISIBLE
    viewList.filterNotNull().forEach { list.addAll(it) }
    list.forEach { contentLayout.addView(it) }
  }
}
