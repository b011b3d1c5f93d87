/*
 * Shows the score for the current item after evaluation. It reads score, fluency, integrity and
 * accuracy from the view model's evaluation results, rounds the score and passes it to
 * showFeedback, which picks prompt text, progress drawable and panel colour by threshold. The
 * right and control buttons advance to the next item or, on the last one, open the recording
 * panel. The left button retries when the view model allows it, and subclasses can override
 * showFeedback or change the thresholds and drawables.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import java.math.BigDecimal
import java.util.Locale

open class ScoreEvaluatorView(context: Context): EvaluatorView(context) {

    internal var goodDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_good)
    internal var sosoDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_poor)
    internal var badDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_bad)

    /**
     * Scores below badLine are bad and below sosoLine are so-so; both are read with !! so they
     * must stay non-null.
     */
    internal var badLine: Double? = 60.0
    internal var sosoLine: Double? = 70.0

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)

        bindCommon(viewModel)
        evaluatorProgress.progress = 100
        evaluatorControlButton.setImageResource(R.drawable.repeat_text_monitor_next_selector)

        val itemIndex = viewModel.currentIndex()

        evaluatorCount.text = "${(itemIndex + 1)}/${viewModel.count()}"
        // evaluationResults must be set before this view is set up, or the !! throws.
        val evaluation = viewModel.evaluationResults!!
        val score = evaluation.getItemScore(itemIndex)

        var fluency = evaluation.getItemFluency(itemIndex) ?: BigDecimal.ZERO
        var integrity = evaluation.getItemIntegrity(itemIndex) ?: BigDecimal.ZERO
        var accuracy = evaluation.getAccuracy(itemIndex)

        // Round to one decimal place and drop a trailing ".0"
        showFeedback(String.format(Locale.US, "%.1f", score).removeSuffix(".0").toDouble(), viewModel, fluency, integrity, accuracy)

        if (viewModel.hasNextItem()) {
            setButtonText(evaluatorRightButton, "开始下一句")
        }
        else {
            setButtonText(evaluatorRightButton, "预览成绩")
        }
        bindRightAction(evaluatorRightButton, evaluatorControlButton) {
            if (viewModel.hasNextItem()) {
                viewModel.selectItem(itemIndex + 1, false)
            }
            else {
                viewModel.showRecordingPanel()
            }
        }


        setButtonText(evaluatorLeftButton, "重读本句")
        onButtonClick(evaluatorLeftButton) {
            // When canRetry is false the tap does nothing.
            if (viewModel.canRetry()) {
                viewModel.retry()
            }
        }
    }

    protected open fun showFeedback(score: Double, viewModel: SpeakableViewModel, fluency: BigDecimal, integrity: BigDecimal, accuracy: BigDecimal) {
        evaluatorPrompt.setTextColor(ContextCompat.getColor(context, R.color.text_light_color))
        evaluatorCount.setTextColor(ContextCompat.getColor(context, R.color.text_light_color))

        // Example: 65.0 is not below 60 but is below 70, so it gets the so-so text, drawable and
        // panel colour.
        if (score < badLine!!) {
            evaluatorPrompt.text = "此句跟读不合格, 请重新跟读! ${feedbackSuffix(score, viewModel)}"
            evaluatorProgress.progressDrawable = badDrawable
            detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_bad))
        }
        else if (score < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎, 建议重新跟读! ${feedbackSuffix(score, viewModel)}"
            evaluatorProgress.progressDrawable = sosoDrawable
            detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_soso))

        }
        else if (score < 90) {
            // The 90 bound is fixed rather than a field, so 89.9 lands here and 90.0 in the top
            // band.
            evaluatorPrompt.text = "读得不错, 再接再厉! ${feedbackSuffix(score, viewModel)}"
            detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_good))
            evaluatorProgress.progressDrawable = goodDrawable
        }
        else {
            evaluatorPrompt.text = "读得太棒了! ${feedbackSuffix(score, viewModel)}"
            detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_good))
            evaluatorProgress.progressDrawable = goodDrawable
        }

        // Ratings are set and the panel is shown whatever the band.
        fluencyRatingBar.setRating(fluency)
        integrityRatingBar.setRating(integrity)
        accuracyRatingBar.setRating(accuracy)

        detailContainer.visibility = View.VISIBLE
    }
}
