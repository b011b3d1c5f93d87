/*
 * An activity that reads a suite id, serialized questions, test-paper entries and two display
 * flags from its launch intent, then lays the entries out in a vertical content layout. The
 * questions are indexed in an IdCollector so that question entries can be matched to them by id.
 * loadQuestions renders a suite only when its id differs from the last one shown. It clears the
 * layout and posts the build step, so the layout's measured width can be used. Each entry becomes
 * either a question block, with option or text-area views, or rendered formatted content. The
 * close button sets a result and finishes.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import com.ll100.common.layout.ActivityLayout
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.utils.ScreenUtils

@ActivityLayout(R.layout.dialog_preview_view)
class QuestionSuiteDialog: BaseActivity() {
  val contentLayout: LinearLayout
    get() = findViewById(R.id.content_layout)

  val closeButton: FloatingDraggableActionButton
    get() = findViewById(R.id.close_button)

  /**
   * Starts null, so the first call with any id, including the default 0, always renders.
   */
  private var currentSuiteId: Long? = null

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    val extras = intent.extras!!

    val suiteId = extras.getLong("suiteId", 0)
    // These are unchecked casts, so if the extra is missing or has another type, the cast throws
    // here.
    val questions = extras.getSerializable("questions") as List<Question>
    val entries = extras.getSerializable("entries") as List<TestPaperEntry>
    val showExtra = extras.getBoolean("showExtra")
    val showAdvanced = extras.getBoolean("showAdvanced")

    val questionRepo = IdCollector().apply {
      questions.forEach {
        add(it)
      }
    }

    loadQuestions(suiteId, entries, showExtra, showAdvanced, questionRepo)
    closeButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        setResult(ActivityResults.questionSuiteResult())
        finish()
      }
    })
  }

  fun renderContent(formattedContent: List<ContentNode2>, props: TextProps, contentLayout: LinearLayout) {
    RenderListView(RenderEnv(this, store)).render(formattedContent, props, contentLayout, null)
  }

  fun loadQuestions(suiteId: Long?, entries: List<TestPaperEntry>, showExtra: Boolean, showAdvanced: Boolean, questionRepo: IdCollector) {
    // The same suite is already shown
    if (currentSuiteId == suiteId) {
      return
    }

    currentSuiteId = suiteId

    // Views from a previously shown suite are dropped before the new build is posted.
    contentLayout.removeAllViews()

    // Build the views once the layout has been measured
    contentLayout.post(object : Runnable {
      override fun run() {
        entries.forEach { entry ->
          val questionTextSize = 15F
          val screenWidth =  contentLayout.measuredWidth

          val defaultColor = ContextCompat.getColor(this@QuestionSuiteDialog, R.color.text_primary_color)
          // These props are only used for non-question entries, which wrap at the layout's
          // measured width.
          val formatProps = TextProps(questionTextSize, questionTextSize, screenWidth, -1, defaultColor)

          if (entry.isQuestion) {
            val questionView = QuestionContainerView(RenderEnv(this@QuestionSuiteDialog, store), null)

            // Both questionId and the lookup result are force-unwrapped, so an entry without an
            // id, or with an id not in the repo, throws. The question props use the full screen
            // width from ScreenUtils, not the measured layout width.
            val question = questionRepo.find(entry.questionId!!) as Question?
            val viewProps = QuestionProps(questionTextSize, questionTextSize, ScreenUtils.screenWidth(this@QuestionSuiteDialog), question!!, entry.questionNo, entry.id,  ContextCompat.getColor(this@QuestionSuiteDialog, R.color.text_primary_color), showExtra, showAdvanced)

            questionView.bind(viewProps, null)
            contentLayout.addView(questionView)

            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
              // Select and boolean questions list their options below the question, sharing its
              // props. clearHighlight leaves none marked, and a 20 px left padding indents them.
              question.options.forEach { option ->
                val optionView = OptionView(RenderEnv(this@QuestionSuiteDialog, store)).apply {
                  bind(option, viewProps)
                  clearHighlight()
                  setPadding(20, 0, 0, 0)
                }
                contentLayout.addView(optionView)
              }
            }

            // Textarea questions get an editable text area; focusable in touch mode lets a tap
            // give it focus.
            if (question.type == QuestionType.textarea) {
              var textAreaView = TextAreaView(this@QuestionSuiteDialog, viewProps)
              textAreaView.setup()
              textAreaView.textArea.isFocusableInTouchMode = true
              contentLayout.addView(textAreaView)
            }

          } else {
            // renderContent appends the rendered nodes straight into contentLayout, so entry order
            // is kept.
            renderContent(entry.formattedContent, formatProps, contentLayout)
          }
        }

        // Refresh the question views after all entries are added
        for (index in 0 until contentLayout.childCount) {
          val child = contentLayout.getChildAt(index)
          // Only question containers are refreshed; option, text-area and content views are
          // skipped.
          if (child is QuestionContainerView) {
            child.refresh()
          }
        }

      }
    })

  }

}
