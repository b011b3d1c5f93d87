/*
 * Shows one question of a test paper with one student's answers to it, built only from the
 * arguments written by newInstance. setupViews copies those arguments into the lateinit fields and
 * fills the answers at once. It puts off drawing the question until contentLayout has been
 * measured. renderQuestion looks the question up in the paper's question repo and draws the suite
 * content first, then the question, into contentLayout. renderAnswers adds one numbered text line
 * per input, followed by one image per attachment of that input.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.utils.GlideUrlHelper
import kotterknife.bindView
import org.jetbrains.anko.dip

/**
 * One page of CheckQuestionActivity: the question (after its suite, if any) and one student's
 * answers to it, text and attached photos. The scores are given in the list below the pager.
 */
@ActivityLayout(R.layout.fragment_check_question)
class CheckQuestionFragment : BaseFragment() {

    val studentNameTextView: TextView by bindView(R.id.check_question_student_name)
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val answersLayout: LinearLayout by bindView(R.id.check_question_answers_layout)

    /**
     * These are set from the arguments in setupViews, so reading them before setupViews runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var questionEntry: TestPaperEntry
    lateinit var answerSheet: StudentHomework
    lateinit var testPaperInfo: TestPaperInfo
    var suite: Suite? = null

    override fun setupViews() {
        super.setupViews()
        val arguments = requireArguments()
        questionEntry = arguments.getSerializable("questionEntry") as TestPaperEntry
        answerSheet = arguments.getSerializable("answerSheet") as StudentHomework
        testPaperInfo = arguments.getSerializable("testPaperInfo") as TestPaperInfo
        // The suite is nullable, because newInstance stores whatever suite it is given, including
        // null, and the cast to Suite? keeps that null.
        suite = arguments.getSerializable("suite") as Suite?
        studentNameTextView.text = arguments.getString("studentName")

        renderAnswers()
        // Rendering needs the real width, known after the first layout pass.
        contentLayout.post { renderQuestion() }
    }

    private fun renderQuestion() {
        // If the question id is not in the repo, nothing is drawn and contentLayout keeps its
        // current views.
        val question = testPaperInfo.buildQuestionRepo().find(questionEntry.questionId) ?: return
        // The text width is the measured width minus 20dp. For example, 360px measured at density
        // 2 gives 360 - 40 = 320px.
        val width = contentLayout.measuredWidth - userBaseActivity.dip(20)
        val props = TextProps(17f, 17f, width, -1L, ContextCompat.getColor(userBaseActivity, R.color.text_primary_color))
        val env = RenderEnv(userBaseActivity, userBaseActivity.store)
        // The layout is cleared first so that drawing again does not add a second copy below the
        // first.
        contentLayout.removeAllViews()
        suite?.let {
            RenderListView(env).render(it.formattedContent, props, contentLayout, null)
        }
        RenderListView(env).render(question.formattedContent, props, contentLayout, null)
    }

    private fun renderAnswers() {
        answersLayout.removeAllViews()
        // This uses the same filter and order as AnswerSheetAdapter, so the numbering 1., 2., …
        // here matches the order of answers shown in the student list.
        val inputs = answerSheet.answerInputs
            .filter { it.questionId == questionEntry.questionId }
            .sortedBy { it.questionInputId }
        inputs.forEachIndexed { index, input ->
            val textView = TextView(userBaseActivity)
            textView.setTextColor(ContextCompat.getColor(userBaseActivity, R.color.text_primary_color))
            textView.textSize = 15f
            textView.setPadding(0, userBaseActivity.dip(6), 0, 0)
            // Blank text counts as no text. It shows (未作答) only when there are no attachments
            // either, so a photo-only answer shows just its number, such as "2. ", with the images
            // below it.
            val answer = input.answerText?.takeIf { it.isNotBlank() } ?: if (input.attachments.isEmpty()) "(未作答)" else ""
            textView.text = "${index + 1}. $answer"
            answersLayout.addView(textView)

            input.attachments.forEach { attachment ->
                val imageView = ImageView(userBaseActivity)
                imageView.adjustViewBounds = true
                imageView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                answersLayout.addView(imageView)
                // Glide is bound to this fragment, so each load follows the fragment's lifecycle.
                // The attachment URL is wrapped by GlideUrlHelper.buildGlideUrl before loading.
                Glide.with(this).load(GlideUrlHelper.buildGlideUrl(attachment.fileUrl)).into(imageView)
            }
        }
    }

    companion object {
        /**
         * Every value travels as a Bundle argument, so the fragment can be recreated from its
         * arguments alone. Each value must be a type bundleOf accepts, such as a Serializable or a
         * String, or bundleOf throws.
         */
        fun newInstance(
            questionEntry: TestPaperEntry,
            answerSheet: StudentHomework,
            studentName: String,
            suite: Suite?,
            testPaperInfo: TestPaperInfo,
            interpretation: Interpretation
        ): CheckQuestionFragment {
            val fragment = CheckQuestionFragment()
            fragment.arguments = bundleOf(
                "questionEntry" to questionEntry,
                "answerSheet" to answerSheet,
                "studentName" to studentName,
                "suite" to suite,
                "testPaperInfo" to testPaperInfo,
                "interpretation" to interpretation
            )
            return fragment
        }
    }
}
