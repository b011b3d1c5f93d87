/*
 * Shows one question's statistic in a dialog that only its cancel button closes, with the question
 * rendered alongside its correct answers and an audio player. showStatistic calls show() first, so
 * that onCreate sets the layout before bindStatistic reaches the bound views. bindStatistic builds
 * a QuestionState from the correct inputs and the question details, and builds a playlist from the
 * question and any audio suite. It then posts the rendering to contentLayout so the measured width
 * is known. Views are appended in order: suite content and spacer, question, choices or text area,
 * spacer, then the content view bound to the state.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Playlist
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.PageAudioView
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionState
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.utils.AudioPlayer
import kotterknife.bindView
import org.jetbrains.anko.dip

class TeacherErrorDialog(val userBaseActivity: BaseActivity3) : AlertDialog(userBaseActivity) {
    val contentLayout: LinearLayout by bindView(R.id.content)
    val audioPlayerView: PageAudioView by bindView(R.id.page_audio_view)
    val cancelButton: Button by bindView(R.id.dialog_preview_view_cancel)

    /**
     * The views found by bindView exist only after onCreate has set the layout, which
     * showStatistic guarantees.
     */
    fun bindStatistic(statistic: QuestionStatistic) {
        audioPlayerView.audioPlayer = AudioPlayer()
        val state = QuestionState()
        state.inputs.clear()
        // Each correct input is wrapped as an AnswerInput with true, so the rendered question
        // shows the right answers.
        state.inputs.addAll(statistic.questionDetails.correctInputs.map { AnswerInput(it, true) })
        state.explanation = statistic.questionDetails
        state.question = statistic.question

        val question = statistic.question
        val mediaItem = statistic.suite

        // The id uses the suite id when a suite exists and the question id otherwise, so suite 12
        // gives "cart-12".
        val playlist = Playlist("cart-" + (mediaItem?.id ?: question.id))
        // Only a suite whose media type is audio is queued, and it is queued ahead of the
        // question.
        if (mediaItem != null && mediaItem.mediaType == MediaType.audio) {
            playlist.add(mediaItem)
        }

        playlist.add(question)
        // The player is shown and wired only when the playlist has items; otherwise it is hidden.
        if (!playlist.isEmpty()) {
            audioPlayerView.visibility = View.VISIBLE
            audioPlayerView.onError = { userBaseActivity.alertError(it) }
            audioPlayerView.playlist = playlist
            audioPlayerView.bindControls()
        } else {
            audioPlayerView.visibility = View.GONE
        }

        // The rendering is posted so contentLayout has been measured; its width minus 20dp becomes
        // the content width.
        contentLayout.post {
            val container = QuestionContainerView(RenderEnv(userBaseActivity, userBaseActivity.store), null)
            val properties = QuestionProps(
                17f,
                17f,
                contentLayout.measuredWidth - userBaseActivity.dip(20),
                question,
                null,
                -1L,
                ContextCompat.getColor(userBaseActivity, R.color.text_primary_color),
                true,
                true)

            // The state holding the correct inputs is also the audio source, and the properties
            // are marked active.
            properties.audioSource = state
            properties.active = true
            // When a suite exists, its formatted content is rendered above the question, followed
            // by a 10dp spacer.
            mediaItem?.let {
                val listView = RenderListView(RenderEnv(userBaseActivity, userBaseActivity.store))
                listView.render(mediaItem.formattedContent, properties, contentLayout, null)
                val fillView = RelativeLayout(userBaseActivity)
                fillView.layoutParams = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, userBaseActivity.dip(10))
                contentLayout.addView(fillView)
            }

            container.bind(properties, null)
            contentLayout.addView(container)
            container.refresh()

            // Only select and boolean questions get a choice list, bound to the same properties.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val choiceListView = ChoiceListView(RenderEnv(userBaseActivity, userBaseActivity.store))
                choiceListView.bindProps(properties)
                contentLayout.addView(choiceListView)
            }

            // The text area is rendered but cannot take focus by touch, so the answer can't be
            // edited here.
            if (question.type == QuestionType.textarea) {
                val textarea = TextAreaView(userBaseActivity, properties)
                textarea.render()
                textarea.textArea.isFocusableInTouchMode = false
                contentLayout.addView(textarea)
            }

            // This 10dp spacer separates the question from the content view that follows.
            val fillView = LinearLayout(userBaseActivity)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.height = userBaseActivity.dip(10)
            fillView.layoutParams = params
            contentLayout.addView(fillView)

            val contentView = QuestionContentView(RenderEnv(userBaseActivity, userBaseActivity.store))
            contentView.bind(properties, state)
            contentLayout.addView(contentView)
        }
    }

    /**
     * show() must come first: the first call runs onCreate, which sets the layout that
     * bindStatistic needs.
     */
    fun showStatistic(statistic: QuestionStatistic) {
        show()
        bindStatistic(statistic)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_teacher_error)
        audioPlayerView.env = RenderEnv(userBaseActivity, userBaseActivity.store)
        // With setCancelable(false), the back key and outside touches do nothing, so cancelButton
        // is the only way to close the dialog.
        setCancelable(false)
        cancelButton.setOnClickListener { cancel() }
    }
}
