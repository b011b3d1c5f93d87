/*
 * Shows one question page of a paper and builds the answer panel for the input in focus. Focus
 * moves through every input of the page in order, and after the last input the fragment goes to
 * the next page. Typed or picked text is saved into paperPageData as a UserInput. When the page
 * has repeat questions, rendering first waits for the formatted content of the questions to be
 * converted over the activity's bridge. On show, the page's playlist is attached to the shared
 * audio player.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.NodeInfo
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.model.WordAccuracy
import com.ll100.leaf.utils.JsonCodec
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

class QuestionPageFragment : QuestionFragmentBase(), KeyboardHeightProvider.Listener {
  val inputLayout: LinearLayout by bindView(R.id.test_paper_input_layout)
  val flowLayout: LinearLayout by bindView(R.id.input_content_layout)
  val pageAudioView: PageAudioView by bindView(R.id.homework_answer_audio)

  /**
   * Created in renderContent and closed in onDestroyView, so the close depends on rendering having
   * run.
   */
  private var audioController: KeyboardHeightProvider? = null
  /**
   * Holds the content conversion from renderContent while it is still running.
   */
  private var convertDisposable: Disposable? = null
  lateinit var page: QuestionEntryView

  override fun releaseChildPanels() {
    (0 until contentLayout.childCount).forEach {
      val child = contentLayout.getChildAt(it)
      if (child is QuestionContainerView) {
        child.release()
      }
    }
  }

  fun findNextInput(current: AnswerInput2): AnswerInput2? {
    // Inputs are flattened in question order, then input order. Inputs [a, b] and [c] give a, b,
    // c, so b leads to c and c to null. An input not in the list gives index -1, which returns the
    // first input unless the list is empty.
    val flatten = page.questions.flatMap { it.inputs }
    val currentIndex = flatten.indexOf(current)
    return if (currentIndex != flatten.lastIndex) flatten[currentIndex + 1] else null
  }

  override fun advanceTo(current: AnswerInput2) {
    val next = findNextInput(current)
    if (next != null) {
      val question = page.questions.firstOrNull { it.id == next.questionId }!!
      // Only char and input questions get a NextInputEvent. For other types, focus stays put and
      // no page change happens.
      when (question.type) {
        QuestionType.char -> {
          dispatchEvent(NextInputEvent(next))
        }
        QuestionType.input -> {
          dispatchEvent(NextInputEvent(next))
        }
        else -> {}
      }
    } else {
      goToNextPage()
    }
  }

  /**
   * Announces the input with InputHolder, then replaces any earlier panel and option row with a
   * fresh panel for this input.
   */
  override fun setSummary(input: AnswerInput2, content: List<ContentNode>) {
    dispatchEvent(InputHolder(input))
    val question = page.questions.firstOrNull { it.id == input.questionId }!!
    val layout = if (question.type == QuestionType.char) {
      CharInputPanel(parentActivity)
    } else {
      AnswerInputLayout(parentActivity)
    }

    inputLayout.removeAllViews()
    flowLayout.removeAllViews()

    // Each text the panel reports is saved as a new UserInput for this input, then announced.
    layout.setOnUserInput { inputText ->
      val userInput = UserInput(input)
      userInput.answerText = inputText
      paperPageData.saveUserInput(userInput)

      dispatchEvent(InputAnsweredEvent(input))
    }

    val inputs = page.questions.flatMap { it.inputs }
    val nextInput = findNextInput(input)

    // The keyboard action is "next" while further inputs follow, "done" on the last one
    val imeAction = if (nextInput != null) {
      // Both layouts are cleared before advancing, so no stale panel stays while the next input or
      // page is set up.
      layout.setOnReturn {
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()

        advanceTo(input)
      }

      EditorInfo.IME_ACTION_NEXT
    } else {
      layout.setOnReturn {
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()

        advanceTo(input)
      }
      EditorInfo.IME_ACTION_DONE
    }

    // A question with options also gets an option row, and picking an option writes it into the
    // panel.
    val options = question.options
    val hasOptions = options.isNotEmpty()
    layout.bind(input, content, imeAction, hasOptions, paperPageData)
    inputLayout.addView(layout)

    if (hasOptions) {
      val view = FlowOptionSelectView(RenderEnv(parentActivity, parentActivity.store))
      view.setup(options)
      view.setOnSelect { layout.inputText(it) }
      flowLayout.addView(view)
    }
  }

  override fun clearInputs() {
    inputLayout.removeAllViews()
  }

  override fun onDestroyView() {
    // Disposing a running conversion stops its callbacks, so the progress dialog is closed here
    // instead.
    convertDisposable?.let {
      if (!it.isDisposed) {
        it.dispose()
        parentActivity.dismissCurrentDialog()
      }
    }
    audioController!!.close()
    flowLayout.removeAllViews()
    super.onDestroyView()
  }

  override fun onPause() {
    inputLayout.removeAllViews()
    flowLayout.removeAllViews()
    super.onPause()
  }

  override fun onShow() {
    sendFirstInputEvent()

    val audioPlayer = paperContext.audioPlayer
    pageAudioView.setAudioPlayer(audioPlayer)

    val mediaPlaylist = page.mediaPlaylist
    // A page without a playlist resets the shared player and skips all audio binding.
    if (mediaPlaylist == null) {
      audioPlayer.reset()
      return
    }

    // The player is shared across pages, so it is only stopped and reset when it holds other
    // media.
    if (audioPlayer.currentMediaId != mediaPlaylist.mediaId()) {
      audioPlayer.stop()
      audioPlayer.reset()
    }

    pageAudioView.setOnError {
      parentActivity.alertError(it)
    }
    pageAudioView.setPlaylist(mediaPlaylist)
    pageAudioView.setPaperPageData(paperPageData)
    pageAudioView.bindControls()
    pageAudioView.observeProgress()

    // With playback restricted, testing mode alerts once playing completes and preview mode
    // disables the control button.
    when {
      paperContext.isPlaybackRestricted -> {
        if (presenter.mode == ExamMode.testing) {
          pageAudioView.setPlayedCompleteCallback {
            parentActivity.showAlert("考试中，听力仅可听一遍")
          }
        }
        if (presenter.mode == ExamMode.preview) {
          pageAudioView.disableControlButton()
        }
      }
    }
  }

  override fun onHide() {
    super.onHide()
    inputLayout.removeAllViews()
  }

  override fun renderContent() {
    // The presenter's page at this position must be a QuestionEntryView, or the cast throws.
    page = presenter.pages[position] as QuestionEntryView

    audioController = KeyboardHeightProvider(requireActivity())
    audioController!!.setListener(this)

    pageAudioView.setEnv(RenderEnv(parentActivity, parentActivity.store))
    pageAudioView.visibility = if (page.mediaPlaylist != null) {
      View.VISIBLE
    } else {
      View.GONE
    }

    // Repeat questions need their formatted content converted before the page is rendered
    if (page.questions.any { it.type == QuestionType.repeat }) {
      parentActivity.showProgress("载入中...")
      // Sends one request for each paper question, not only for this page's questions, with the
      // question id as extra. Concat sends the requests in sequence, and toList gathers every
      // reply.
      convertDisposable = Observable.concat(paperContext.paper.questions.map {
        mutableMapOf(
            "formatted_content" to JsonCodec.fromJson(it.formattedContentRaw, JsonArray::class.java),
            "extra" to it.id
        ).also { params ->
          if (isShowSolution) {
            // With solutions shown, the request also carries the word accuracy of the question's
            // first saved answer, or an empty list.
            val tokenInfos = paperPageData.findAnswers(listOf(it)).firstOrNull()?.details?.words
                ?: mutableListOf<WordAccuracy>()
            params["token_infos"] = tokenInfos
          }
        }
      }.map {
        testableActivity.bridge.sendRequest("convert_formatted_content", JsonCodec.toJson(it))
      }).toList().toObservable().doAfterTerminate {
        super.renderContent()
      }.subscribe({ result ->
        parentActivity.dismissCurrentDialog()
        result.forEach {
          val node = JsonCodec.fromJson(it, NodeInfo::class.java)
          // The reply's extra picks the question whose formattedContent it replaces. If no
          // question matches, first throws.
          paperContext.paper.questions.first { it.id == node.extra }.formattedContent = node.formattedContent
        }
      }, {
        parentActivity.dismissCurrentDialog()
        parentActivity.alertError(it)
      })
    } else {
      super.renderContent()
    }
  }

  override fun onKeyboardHeightChanged(position: Int) {
  }

  companion object {
    fun newInstance(position: Int, showSolution: Boolean, showAnswer: Boolean): QuestionPageFragment {
      return QuestionPageFragment().also {
        // Position goes into the arguments here. The setters of showSolution and showAnswer copy
        // them into the arguments as well.
        it.arguments = bundleOf(
            "position" to position
        )

        it.setShowSolution(showSolution)
        it.setShowAnswer(showAnswer)
      }
    }
  }
}
