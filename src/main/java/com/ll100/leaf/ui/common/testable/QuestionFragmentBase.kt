/*
 * Renders one page of a paper as a pager fragment. setupViews reads the page position and the two
 * display flags from the arguments bundle, takes the presenter, paper context and answer store
 * from the hosting HomeworkAnswerActivity, then calls renderContent to build the page's views into
 * contentLayout. Each entry becomes either a question block or plain formatted content. A question
 * block holds a container view, an optional photo picker, a hidden solution view, a choice list or
 * text area, and in view or preview mode extra state and content views. User answers flow back
 * through saveAnswerText into the shared answer store, while page-wide events reach the child
 * views through dispatchEvent.
 */
package com.ll100.leaf.ui.common.testable

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import cn.jzvd.Jzvd
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.ll100.bang_speak.R
import com.ll100.leaf.audio.tts.Synthesizer
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.FileUtils
import io.github.devzwy.nsfw.NSFWHelper
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@ActivityLayout(R.layout.fragment_testpaper_page)
open class QuestionFragmentBase : BaseFragment(), QuizPageHost, ExitGuard,
    SummaryBinder {
  companion object Factory {
    /**
     * The flags are assigned after arguments exists, because their setters write through
     * arguments?. and would drop the values on a null bundle. That lets setupViews restore all
     * three values when the fragment is recreated.
     */
    fun newInstance(position: Int, solutionShown: Boolean, answerShown: Boolean): QuestionFragmentBase {
      val fragment = QuestionFragmentBase().apply {
        arguments = bundleOf(
          "position" to position
        )
      }
      // Position goes into the arguments bundle here. The setters of the two flags copy them into
      // the bundle as well.
      fragment.isShowAnswer = answerShown
      fragment.isShowSolution = solutionShown
      return fragment
    }
  }

  val containerLayout by bindView<RelativeLayout>(R.id.web_view_container_layout)
  val contentLayout by bindView<LinearLayout>(R.id.test_paper_page_content)
  val linearLayout by bindView<LinearLayout>(R.id.linearLayout)
  /**
   * Reassigned by every addSolutionView call, so on a page with several solved questions it refers
   * to the last one built; stays null until a question with a solution is rendered.
   */
  var attachmentLayout: LinearLayout? = null
    private set
  override lateinit var synthesizer: Synthesizer
  /**
   * Kotlin names this property's setter setShowSolution, which would clash on the JVM with the
   * explicit setShowSolution(Boolean) below; JvmName renames the generated one.
   */
  @set:JvmName("showSolutionValue")
  var isShowSolution: Boolean = false
    set(value) {
      field = value
      // With no arguments bundle only the field changes.
      arguments?.putBoolean("solutionShown", value)
    }
  @set:JvmName("showAnswerValue")
  var isShowAnswer: Boolean = false
    set(value) {
      field = value
      arguments?.putBoolean("answerShown", value)
    }

  fun setShowSolution(shown: Boolean) {
    isShowSolution = shown
  }

  fun setShowAnswer(shown: Boolean) {
    isShowAnswer = shown
  }

  /**
   * Posting defers the focus until work already queued on the layout, such as the posted entry
   * rendering in renderContent, has run.
   */
  fun sendFirstInputEvent() = contentLayout.post { focusFirstInput() }

  fun hostActivity() = parentActivity

  override fun getDisplayInfo() = synthesizer

  override fun setSummary(answerInput: AnswerInput2, summary: List<ContentNode>) {
  }

  val testableActivity get() = parentActivity
  /**
   * Filled by onPhotosSelected and cleared at the start of every selection and on any rejected
   * photo, so it holds either the whole accepted selection or nothing.
   */
  val selectedPhotos = ArrayList<FileAttachment>()

  lateinit var presenter: QuizPageLoader
  lateinit var paperContext: PaperContext
  lateinit var paperPageData: InputAnswerStore
  lateinit var parentActivity: HomeworkAnswerActivity
  /**
   * Stays -1 until setupViews reads it, which falls back to 0 when the bundle has no position.
   */
  open var position = -1

  /**
   * The props are copied before numberText is cleared, so the main question views keep their
   * number. This container gets null as its second argument, where the main question view receives
   * this fragment.
   */
  private fun addSolutionView(s: QuestionProps) {
    attachmentLayout = LinearLayout(userBaseActivity)
    attachmentLayout!!.visibility = View.GONE

    val f = QuestionContainerView(
      RenderEnv(userBaseActivity, userBaseActivity.store),
      null
    )
    val s2 = s.copy()
    s2.numberText = null
    f.bindProps(s2)
    attachmentLayout!!.addView(f)
    contentLayout.addView(attachmentLayout)
  }

  private fun saveAnswerText(answerInput2: AnswerInput2, answerText: String) {
    // Reuses the stored input for this answer id and creates a UserInput only when none exists, so
    // repeated edits update the same record.
    var answerInput = paperPageData.userInputs[answerInput2.id]
    if (answerInput == null) {
      answerInput = UserInput(answerInput2)
    }
    answerInput.answerText = answerText
    paperPageData.saveUserInput(answerInput)
  }

  fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
    val env = RenderEnv(userBaseActivity, userBaseActivity.store)
    RenderListView(env).render(formattedContent, props, contentLayout, null)
  }

  // In testing mode, hands focus to the first input of the page's first question
  fun focusFirstInput() {
    // Pages of any other type are ignored, and the mode check that follows makes the method a
    // no-op outside testing.
    val page = presenter.questions[position] as? QuestionEntryView
    if (page != null) {
      if (presenter.mode != ExamMode.testing) {
        return
      }
      val question = page.questions.firstOrNull()
      // firstOrNull covers a page with no questions and a question with no inputs.
      val input = question?.inputs?.firstOrNull()
      if (input != null) {
        dispatchEvent(InputFocusEvent(input))
      }
    }
  }

  /**
   * Copies each picked photo to a file, scores it and checks its size before adding it as an
   * attachment. The first photo scoring 0.1 or more, or larger than 10 * 1024 * 1024 = 10,485,760
   * bytes, shows a message, empties the selection and returns before any event is sent. With three
   * photos where the second is 11 MiB, selectedPhotos ends empty even though the first passed.
   */
  fun onPhotosSelected(photos: List<Photo>) {
    if (photos.isEmpty()) {
      userBaseActivity.showMessage("系统无法获取照片，请重试或者尝试从相册中选取")
      return
    }
    // Clearing first makes a new selection replace the earlier one instead of extending it.
    selectedPhotos.clear()
    for (photo in photos) {
      val uri = photo.uri
      val attachment = FileAttachment()
      val file = FileUtils.copyUriToFile(
        userBaseActivity, uri, userBaseActivity.appSettings.speechOptions()
      )
      val sexy = NSFWHelper.getNSFWScore(file)
      val sexyScore: Double = sexy.nsfwScore.toDouble()
      if (sexyScore >= 0.1) {
        userBaseActivity.showMessage("上传的图片含违规内容, 请上传正确的图片。如多次上传违规图片，我们将按照相关法律规定追究责任，请予以重视。"
        )
        selectedPhotos.clear()
        return
      } else if (file.length() > 10 * 1024 * 1024) {
        userBaseActivity.showMessage("请上传小于 10MiB 的文件")
        selectedPhotos.clear()
        return
      }
      attachment.fileUrl = file.absolutePath
      selectedPhotos.add(attachment)
    }
    // The null check covers pages without a solution view; the area opens only when solutions are
    // enabled.
    attachmentLayout?.let {
      if (isShowSolution) {
        it.visibility = View.VISIBLE
      }
    }

    // Sent only after every photo passed, so attachment views receive the complete list.
    dispatchEvent(AttachmentListHolder(
      selectedPhotos
    ))
  }

  open fun goToNextPage() {
    parentActivity.viewPager4.currentItem = parentActivity.viewPager4.currentItem + 1
  }

  /**
   * Walks only the direct children of contentLayout. Choice lists and question containers get
   * every event, and attachment views get only AttachmentListHolder.
   */
  fun dispatchEvent(event: PageMarker) {
    for (i in 0 until contentLayout.childCount) {
      val view = contentLayout.getChildAt(i)
      (view as? ChoiceListView)?.dispatchEvent(event)
      if (event is AttachmentListHolder) {
        (view as? QuestionAttachmentsView)?.onAttachmentsEvent(event)
      }
      if (view is QuestionContainerView) {
        view.onEvent(event)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    paperContext.synthesizer.stop()
    Jzvd.releaseAllVideos()
  }

  /**
   * Pausing, hiding and destroying all release videos and stop speech, so playback does not carry
   * on from a page that is off screen.
   */
  override fun onPause() {
    super.onPause()
    Jzvd.releaseAllVideos()
    paperContext.synthesizer.stop()
  }

  /**
   * Stops the paper tracker when the page becomes visible, then retries focusing, which acts only
   * in testing mode.
   */
  override fun onShow() {
    paperContext.tracker.stop()
    focusFirstInput()
  }

  override fun onHide() {
    super.onHide()
    Jzvd.releaseAllVideos()
    paperContext.synthesizer.stop()
  }

  /**
   * Must run before rendering or any callback that touches presenter or paperContext, since those
   * lateinit properties are assigned here. Missing flags keep their current values, and assigning
   * them writes them back into the bundle.
   */
  override fun setupViews() {
    position = arguments!!.getInt("position", 0)
    isShowSolution = arguments!!.getBoolean("solutionShown", isShowSolution)
    isShowAnswer = arguments!!.getBoolean("answerShown", isShowAnswer)
    // The cast fails when any other activity hosts the fragment.
    parentActivity = activity as HomeworkAnswerActivity
    presenter = parentActivity.presenter

    paperContext = parentActivity.paperContext
    paperPageData = parentActivity.paperPageData

    val ticketCode = parentActivity.ticketCode

    synthesizer = paperContext.synthesizer
    renderContent()
  }

  /**
   * Page styling is applied at once, but entries are built inside contentLayout.post so that
   * measuredWidth is known when widths are computed.
   */
  open fun renderContent() {
    // Throws ClassCastException if the page at this position is not a PaperPage.
    val currentPage =
      presenter.questions[position] as PaperPage

    if (currentPage is TextEntryPage) {
      contentLayout.gravity = Gravity.CENTER_VERTICAL
      containerLayout.setBackgroundColor(
        ContextCompat.getColor(
          userBaseActivity,
          R.color.default_background_color
        )
      )
    } else {
      contentLayout.gravity = Gravity.TOP
      if (parentActivity.isFinished()) {
        linearLayout.setBackgroundColor(
          ContextCompat.getColor(
            userBaseActivity,
            R.color.default_background_color
          )
        )
        containerLayout.setBackgroundColor(
          ContextCompat.getColor(
            userBaseActivity,
            R.color.default_background_color
          )
        )
      } else {
        linearLayout.setBackgroundColor(
          ContextCompat.getColor(
            userBaseActivity,
            R.color.default_background_color
          )
        )
        containerLayout.setBackgroundColor(
          ContextCompat.getColor(
            userBaseActivity,
            R.color.default_background_color
          )
        )
      }
    }

    // Clearing first lets a repeated call rebuild the page without duplicating views.
    contentLayout.removeAllViews()

    contentLayout.post {
      // Example: a layout measured at 720 px on a density of 2 gives 720 - dip(20) = 720 - 40 =
      // 680 px of content width for text and questions.
      currentPage.entries.forEach { entry ->
        val contentWidth = contentLayout.measuredWidth -
          userBaseActivity.dip(20)

        val props = TextProps(
          17f, 17f, contentWidth, entry.id,
          ContextCompat.getColor(
            userBaseActivity,
            R.color.text_primary_color
          )
        )

        if (entry.isQuestion) {
          val env = RenderEnv(userBaseActivity, userBaseActivity.store)
          val f = QuestionContainerView(env, this)

          // A null questionId becomes -1L, and !! throws when nothing matches, so every question
          // entry must refer to a loaded question.
          val g = paperContext.questions.find(
            entry.questionId ?: -1L
          )!!
          val s = QuestionProps(
            17f, 17f, contentWidth, g, entry.questionNo,
            entry.id,
            ContextCompat.getColor(userBaseActivity, R.color.text_primary_color),
            this.isShowAnswer, isShowSolution
          )
          s.audioSource = paperPageData
          s.renderer = this
          // active is false only while the test is being taken.
          s.active = presenter.mode != ExamMode.testing

          f.bind(s, entry.id)

          contentLayout.addView(f)

          // The photo picker appears only in testing mode and only when the question allows at
          // least one attachment.
          val maxCount = g.maxAttachmentsCount
          if (maxCount > 0 && presenter.mode == ExamMode.testing) {
            val l = QuestionAttachmentsView(this) { photos ->
              onPhotosSelected(photos)
            }
            l.bindProps(s, maxCount)
            contentLayout.addView(l)
          }

          // Each question with a solution gets a hidden solution area. It is shown in view mode
          // when solutions are enabled, or whenever photos were already selected.
          if (g.formattedSolution != null) {
            addSolutionView(s)
            if (isShowSolution && presenter.mode == ExamMode.view) {
              attachmentLayout!!.visibility = View.VISIBLE
            }
            if (selectedPhotos.isNotEmpty()) {
              attachmentLayout!!.visibility = View.VISIBLE
            }
          }

          if (g.type == QuestionType.select || g.type == QuestionType.boolean) {
            val env = RenderEnv(userBaseActivity, userBaseActivity.store)
            val choiceList = ChoiceListView(env)

            choiceList.bindProps(s)
            contentLayout.addView(choiceList)

            for ((key, value) in choiceList.itemViews) {
              // Saves the answer, then calls the addedAnswerInput hook.
              value.setOnUserInput { input, answerText ->
                saveAnswerText(input, answerText)
                addedAnswerInput(input)
              }
            }
          }

          // On a finished paper the text area cannot take touch focus and gets no listener, so
          // nothing typed there is saved.
          if (g.type == QuestionType.textarea) {
            val y = TextAreaView(userBaseActivity, s)
            y.initialize()

            val textArea = y.textArea
            if (parentActivity.isFinished()) {
              textArea.isFocusableInTouchMode = false
            } else {
              textArea.isFocusableInTouchMode = true

              y.setOnUserInput { input, answerText ->
                saveAnswerText(input, answerText)
              }
            }
            contentLayout.addView(y)
          }

          // A missing suite only skips its content here, unlike the suite-entry branch below,
          // where !! requires a match.
          val suite = paperContext.suites.find(entry.suiteId ?: -1L)
          if (suite != null) {
            this.renderFormattedContent(suite.formattedContent, s)
          }

          // View mode adds a result block: a state view, then the content shown with the answer
          // sheet. questionScore comes from the record findLast returns for this question, or zero
          // when there is none.
          if (presenter.mode == ExamMode.view) {
            val suiteEntryId = parentActivity.suiteEntryId
            val answerSheet = parentActivity.answerSheet

            val contentData = QuestionState()
            contentData.question = g
            contentData.tracker = paperContext.tracker
            contentData.answered = presenter.isActive
            val interpretation = parentActivity.interpretation
            contentData.explanation = interpretation?.findQuestionDetail(g.id)
            contentData.visible = paperContext.visible
            contentData.inputs = paperPageData.collectAnswers(listOf(g)).toMutableList()

            val teepaEntry = paperContext.answers.findLast(contentData.question.id)
            contentData.questionScore = teepaEntry?.questionScore ?: BigFraction.ZERO

            contentData.elements = paperPageData.items.toMutableList()

            val questionStateView = QuestionStateView(userBaseActivity)
            questionStateView.bind(s, contentData)
            contentLayout.addView(questionStateView)

            val env = RenderEnv(userBaseActivity, userBaseActivity.store)
            val questionContentView = QuestionContentView(env)
            questionContentView.bindWithAnswers(
              s,
              contentData,
              answerSheet,
              suiteEntryId,
              userBaseActivity
            )
            contentLayout.addView(questionContentView)
          }

          // 添加渲染视图
          if ((presenter.mode == ExamMode.preview && presenter.isActive)) {
            // Preview while active fills only answered, tracker, explanation and question, and
            // binds the content view without answers.
            val contentData = QuestionState()
            contentData.answered = presenter.isActive
            contentData.tracker = paperContext.tracker
            val interpretation = parentActivity.interpretation
            contentData.explanation = interpretation?.findQuestionDetail(g.id)
            contentData.question = g

            val env = RenderEnv(userBaseActivity, userBaseActivity.store)
            val questionContentView = QuestionContentView(env)
            questionContentView.bind(s, contentData)
            contentLayout.addView(questionContentView)
          }

        } else if (entry.type == EntryType.suite) {
          // Suite entries must refer to a loaded suite, or !! throws.
          val suiteData = paperContext.suites.find(
            entry.suiteId ?: -1L
          )!!
          renderFormattedContent(suiteData.formattedContent, props)
        } else {
          renderFormattedContent(entry.formattedContent, props)
        }
      }

      // Both run inside the posted block after every entry is built, so the enabled event reaches
      // the views just added.
      onRenderComplete()
      dispatchEvent(EnabledFlagHolder(true))
    }
  }

  /**
   * Called after a choice answer is saved; text area edits never call it.
   */
  open fun addedAnswerInput(current: AnswerInput2) {}

  open fun onRenderComplete() {}

  override fun onSubmitState(submitting: Boolean) {
  }

  override fun onToggleEditable(editable: Boolean) {
  }

  override fun onContentReady(input: AnswerInput2, content: List<ContentNode>) {
  }
}
