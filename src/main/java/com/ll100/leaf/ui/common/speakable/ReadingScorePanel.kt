/*
 * Shows a reading score by filling the three rating bars, lightening the prompt and count text and
 * revealing the detail container. It then picks a verdict band by comparing the score with badLine
 * and sosoLine, and hands scores at or above sosoLine to the parent's feedback. Its setup keeps
 * the parent's setup and adds a left-button handler that stops playback while the view model is
 * playing.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import java.math.BigDecimal

class ReadingScorePanel(context: Context) : ScoreEvaluatorView(context) {
  override fun showFeedback(
    score: Double,
    viewModel: SpeakableViewModel,
    fluency: BigDecimal,
    integrity: BigDecimal,
    accuracy: BigDecimal
  ) {
    fluencyRatingBar.setRating(fluency)
    integrityRatingBar.setRating(integrity)
    accuracyRatingBar.setRating(accuracy)

    evaluatorPrompt.setTextColor(ContextCompat.getColor(context, R.color.text_light_color))
    evaluatorCount.setTextColor(ContextCompat.getColor(context, R.color.text_light_color))

    detailContainer.visibility = View.VISIBLE
    // The bands are checked in order, so with badLine 60 and sosoLine 80 a score of 55 gets the
    // failing verdict and 70 gets the middling one. Both lines must be set before this runs, or
    // the !! throws.
    when {
      score < badLine!! -> {
        evaluatorPrompt.text = "朗读不合格! ${feedbackSuffix(score, viewModel)}"
        evaluatorProgress.progressDrawable = badDrawable
        detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_bad))
      }
      score < sosoLine!! -> {
        evaluatorPrompt.text = "读的马马虎虎! ${feedbackSuffix(score, viewModel)}"
        evaluatorProgress.progressDrawable = sosoDrawable
        detailContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.panel_soso))
      }
      else -> super.showFeedback(score, viewModel, fluency, integrity, accuracy)
    }
  }

  override fun setup(viewModel: SpeakableViewModel) {
    super.setup(viewModel)

    onButtonClick(evaluatorLeftButton) {
      if (viewModel.playing) {
        viewModel.stopPlayback()
      }
    }
  }
}
