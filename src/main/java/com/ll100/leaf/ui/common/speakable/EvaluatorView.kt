package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.widget.RatingView
import com.ll100.leaf.utils.ScoreCalculator
import kotterknife.bindView
import java.math.BigDecimal

/**
 * The bottom panel of a read-aloud screen: a prompt, a progress bar, the volume of the recording,
 * a big control button with a button on each side, and the ratings of the last item. Each panel
 * of the flow (start, playback, recording, score, …) is a subclass that fills it in setup.
 */
open class EvaluatorView : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_evaluator, this)
    }

    val evaluatorPrompt: TextView by bindView(R.id.evaluator_prompt)
    val evaluatorCount: TextView by bindView(R.id.evaluator_count)
    val evaluatorProgress: ProgressBar by bindView(R.id.evaluator_progress)
    val evaluatorControlButton: ImageView by bindView(R.id.evaluator_control_button)
    val evaluatorLeftButton: TextView by bindView(R.id.evaluator_left_button)
    val evaluatorRightButton: TextView by bindView(R.id.evaluator_right_button)
    val evaluatorVisualizerView: VisualizerView by bindView(R.id.evaluator_visualizer_view)
    val detailContainer: LinearLayout by bindView(R.id.evaluator_detail_container)
    val fluencyRatingBar: RatingView by bindView(R.id.evaluator_fluency_rating)
    val integrityRatingBar: RatingView by bindView(R.id.evaluator_integrity_rating)
    val accuracyRatingBar: RatingView by bindView(R.id.evaluator_accuracy_rating)

    /** The actions bound to each button, newest first. */
    private val clickActions = HashMap<View, MutableList<() -> Unit>>()

    /**
     * Called once the panel is shown for the view model; subclasses call super first.
     */
    open fun setup(viewModel: SpeakableViewModel) {
        evaluatorPrompt.setTextColor(ContextCompat.getColor(context, R.color.text_primary_color))
        evaluatorCount.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
    }

    /**
     * The state every item panel starts from: "n/total" for the current item, an empty bar and
     * visualizer, no ratings, only the control button shown and enabled.
     */
    fun bindCommon(viewModel: SpeakableViewModel) {
        evaluatorCount.visibility = View.VISIBLE
        evaluatorCount.text = "${viewModel.currentIndex() + 1}/${viewModel.count()}"
        evaluatorProgress.progress = 0
        evaluatorVisualizerView.reset()
        detailContainer.visibility = View.GONE
        evaluatorLeftButton.visibility = View.GONE
        evaluatorRightButton.visibility = View.GONE
        evaluatorControlButton.isEnabled = true
    }

    /** Shows the button with the text. */
    fun setButtonText(button: TextView, text: String) {
        button.text = text
        button.visibility = View.VISIBLE
    }

    /**
     * Runs action on a tap of the view, after the actions bound to it later (so a panel can add a
     * step before the one its base class bound).
     */
    fun onButtonClick(view: View, action: () -> Unit) {
        val actions = clickActions.getOrPut(view) { mutableListOf() }
        actions.add(0, action)
        view.setOnClickListener { actions.toList().forEach { it() } }
    }

    /** A tap on any of the views runs action (once per tap). */
    fun bindRightAction(vararg views: View, action: () -> Unit) {
        views.forEach { onButtonClick(it, action) }
    }

    /**
     * The score of an item as the screen's standard shows it, e.g. "得分: 86分" or "等级: B".
     */
    fun feedbackSuffix(score: Double, viewModel: SpeakableViewModel): String {
        val result = ScoreCalculator.convertScore(BigDecimal(score), viewModel.scoreType)
        return "${viewModel.scoreType.label()}: ${ScoreCalculator.displayText(viewModel.scoreType, result)}"
    }
}
