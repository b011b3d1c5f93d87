/*
 * Builds the footer below a question from three sections: the user's recorded audio, the correct
 * answer and the answer explanation. Each builder reads the lateinit props and source fields, so
 * bind must run first. bind stores both fields and sets props.contentWidth. It then calls the
 * builders and hands their results to fillContent. A builder returns null when it has nothing to
 * show, and fillContent drops those nulls before it replaces the children of contentLayout.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.MediaItem2
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.ui.common.widget.ItemCell
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import org.jetbrains.anko.dip

class FooterErrorBagView(val env: RenderEnv) : LinearLayout(env.context) {

    lateinit var props: TextProps

    init {
        // The layout is inflated in init so that the bindView-delegated views below can find their
        // ids when first read.
        LayoutInflater.from(env.context).inflate(R.layout.footer_errorbag_layout, this)
    }

    val contentLayout: LinearLayout by bindView(R.id.question_content_layout)
    val container: LinearLayout by bindView(R.id.question_content_container)

    lateinit var source: QuestionState
    lateinit var paperContext: PaperContext

    /**
     * Returns a one-element list only for speakable questions, with an ItemCell that plays through
     * source.tracker under the heading "你的答案". The cast requires the hosting context to be a
     * BaseActivity, which shows playback errors.
     */
    fun buildAudioSection(): List<LinearLayout>? {
        if (source.question.isSpeakable) {
            val itemCell = ItemCell(context)
            val currentActivity = context as BaseActivity
            itemCell.setItems(collectAudioItems(source.inputs))
            itemCell.setOnError {
                currentActivity.alertError(it)
            }
            itemCell.setAudioPlayer(source.tracker)
            itemCell.render()

            val contentSectionView = ContentSectionView(context)
            contentSectionView.setSection("你的答案", itemCell)

            return mutableListOf(contentSectionView)
        }
        return null
    }

    /**
     * Each item gets a first argument that orders it. The opening media gets 1, each answer audio
     * gets its input index plus 2, and the closing media gets 99. For example, audio on inputs 0
     * and 2 yields 1, 2, 4, 99, because inputs without audio are skipped but keep their number.
     */
    fun collectAudioItems(answerInputs: List<AnswerInput>): List<MediaItem2> {
        val question = this.source.question
        val items = mutableListOf<MediaItem2>()

        question.beginMediaUrl?.let { mediaUrl ->
            MediaItem2(1, 0.0, null, mediaUrl).let {
                items.add(it)
            }
        }

        answerInputs.forEachIndexed { index, answerInput ->
            answerInput.answerAudioUrl?.let { mediaUrl ->
                MediaItem2(index + 2, 0.0, null, mediaUrl, false).let {
                    items.add(it)
                }
            }
        }

        val mediaUrl = question.finishMediaUrl
        val mediaDuration = question.finishMediaDuration
        // Closing media is added only when both URL and duration exist; the duration is converted
        // to Double.
        if (mediaUrl != null && mediaDuration != null) {
            MediaItem2(99, 0.0, mediaDuration.toDouble(), mediaUrl).let {
                items.add(it)
            }
        }

        return items
    }

    /**
     * Null without an explanation. Otherwise each correct input's displayAnswers are joined with "
     * 或 " and the inputs with ", ": [[a, b], [c]] gives "a 或 b, c". An input with null
     * displayAnswers contributes an empty string. No correct inputs shows "略".
     */
    fun buildAnswerSection(): QuestionFooterView? {
        return this.source.explanation?.let { explanation ->
            if (explanation.correctInputs.isNotEmpty()) {
                val correctAnswers = explanation.correctInputs.map { correctInput ->
                    val answers = correctInput.displayAnswers ?: mutableListOf()
                    answers.joinToString(" 或 ")
                }
                val correctAnswer = correctAnswers.joinToString(", ")
                val section = QuestionFooterView(context)
                section.showAnswer(correctAnswer)
                section
            } else {
                val section = QuestionFooterView(context)
                section.showAnswer("略")
                section
            }
        }
    }

    /**
     * Collects a video player, then an audio panel, then the formatted explanation nodes into one
     * vertical container titled "答案详解". Returns null when none of the three applies.
     */
    fun buildExplanSection(): ContentSectionView? {
        val explanation = this.source.explanation
        val explanNodes = explanation?.formattedExplan ?: mutableListOf()

        val explanViews: MutableList<View> = mutableListOf()
        if (explanation != null && explanation.explanMediaType == MediaType.video) {
            val commonVideoView = CommonVideoView(env.context)
            commonVideoView.loadVideo(explanation.explanMediaUrl!!)
            val videoParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            // The 10 dp bottom margin separates the media from explanation text below it; with no
            // text the margin is zero.
            if (explanNodes.isEmpty()) {
                videoParams.setMargins(0, 0, 0, 0)
            } else {
                videoParams.setMargins(0, 0, 0, context.dip(10))
            }
            commonVideoView.layoutParams = videoParams
            explanViews.add(commonVideoView)
        }

        if (explanation != null && explanation.explanMediaType == MediaType.audio) {
            val audioPlayer = TestableAudioPanel(env.context)
            val audioParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            if (explanNodes.isEmpty()) {
                audioParams.setMargins(0, 30, 0, 0)
            } else {
                audioParams.setMargins(0, 30, 0, context.dip(10))
            }
            audioPlayer.layoutParams = audioParams
            audioPlayer.load(explanation.explanMediaUrl!!)
            explanViews.add(audioPlayer)
        }

        if (explanNodes.isNotEmpty()) {
            val explanView = ExplanView(env)
            // props already carries the contentWidth set in bind, so the explanation lays out
            // against that width.
            explanView.bind(explanNodes, props)

            val domParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            explanView.layoutParams = domParams
            explanViews.add(explanView)
        }

        if (explanViews.isEmpty()){
            return null
        } else {
            val container = LinearLayout(env.context)
            container.orientation = LinearLayout.VERTICAL

            for (view in explanViews) {
                container.addView(view)
            }

            val contentSectionView = ContentSectionView(context)
            contentSectionView.setSection("答案详解", container)
            return contentSectionView
        }

    }

    fun bind(originProps: TextProps, source: QuestionState): View {
        this.props = originProps
        this.source = source
        this.source = source

        val screenWidth = ScreenUtils.screenWidth(this.context)
        val padding = ScreenUtils.dpToPx(this.context, 95F)
        // contentWidth receives the screen width minus 95 dp, in pixels. For example, 1080 px minus
        // 285 px gives 795.
        originProps.contentWidth = screenWidth - padding

        this.props = originProps

        // The audio section comes first, then the answer and explanation sections; a null from
        // either builder is filtered out in fillContent.
        fillContent(arrayListOf(buildAudioSection(), buildSections()))

        return this
    }

    /**
     * Answer section first, then explanation. Returns null rather than an empty list when neither
     * exists.
     */
    fun buildSections(): List<LinearLayout>? {
        val sections: MutableList<LinearLayout> = mutableListOf()

        val answerSection = buildAnswerSection()
        if (answerSection != null) {
            sections.add(answerSection)
        }

        val explanSection = buildExplanSection()
        if (explanSection != null) {
            sections.add(explanSection)
        }

        return if (sections.isEmpty()) {
            null
        } else {
           sections
        }
    }

    fun fillContent(viewList: ArrayList<List<LinearLayout>?>) {
        val components = mutableListOf<LinearLayout>()
        viewList.filterNotNull().forEachIndexed { _, it -> components.addAll(it) }

        // Existing children are removed first, so calling bind again replaces the sections instead
        // of stacking duplicates.
        contentLayout.removeAllViews()
        for (component in components) {
            contentLayout.addView(component)
        }
    }
}
