/*
 * Renders a content item and shows its averaged pronunciation score in the chosen scoring
 * standard. bind sets up the renderable and shows the average of a saved record's entries when any
 * match the item's extra positions. addScore instead collects live scores one at a time and shows
 * their average once as many scores as positions have arrived. bind must run before addScore,
 * since addScore reads renderable and standard.
 */
package com.ll100.leaf.ui.common.widget

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.utils.ScoreCalculator
import kotterknife.bindView
import java.math.BigDecimal

class ScoreResultView(val userBaseActivity: BaseActivity3) : RelativeLayout(userBaseActivity) {

  val contentContainer: LinearLayout by bindView(R.id.content_container)
  val detailTextView: TextView by bindView(R.id.score_text)
  var scores: MutableList<Double> = mutableListOf()
  lateinit var renderable: Renderable
  lateinit var standard: ScoreType

  init {
    LayoutInflater.from(context).inflate(R.layout.view_content_detail, this)
  }

  /**
   * Positions of the renderable's extras, with null positions skipped; both score paths compare
   * against this list.
   */
  private fun extraPositions() = renderable.collectExtras().keys.mapNotNull { it.position }

  fun bind(
    renderable: Renderable,
    env: RenderEnv,
    props: TextProps,
    seekEvent: ChildListener,
    speakableRecord: SpeakableRecord?,
    standard: ScoreType
  ) {
    this.renderable = renderable
    // Only the copy gets the gray text color, leaving the caller's props as passed.
    val updatedProps = props.copy()
    val traceIds = extraPositions()
    if (traceIds.isNotEmpty()) {
      detailTextView.visibility = View.VISIBLE
    } else {
      val defaultColor = ContextCompat.getColor(env.context, R.color.text_secondary_color)
      updatedProps.textColor = defaultColor
      // INVISIBLE rather than GONE, so the score line keeps its space.
      detailTextView.visibility = View.INVISIBLE
    }
    this.standard = standard
    val pronunciationResults = speakableRecord?.entries?.filter { it.originPosition in traceIds }
    if (speakableRecord != null && !pronunciationResults.isNullOrEmpty()) {
      val averageScore = pronunciationResults.sumOf { it.score!!.toDouble() } / pronunciationResults.size
      // Rounded half-up to two places before conversion: entries scoring 80, 91 and 86 average
      // 85.666… and become 85.67.
      val score = BigDecimal(averageScore).setScale(2, BigDecimal.ROUND_HALF_UP)
      val scoreResult = ScoreCalculator.convertScore(score, standard)
      val scoreText = ScoreCalculator.displayText(standard, scoreResult)
      detailTextView.text = "得分: $scoreText"
    }

    renderable.setup(env, updatedProps, contentContainer, seekEvent)
  }

  fun addScore(itemScore: Double?) {
    detailTextView.text = "正在跟读"
    itemScore?.let { scores.add(it) }
    // Null scores aren't added and so don't count; with three positions the score appears only
    // after the third non-null score.
    if (scores.size == extraPositions().size) {
      val scoreNumber = scores.sum() / scores.size
      val score = BigDecimal(scoreNumber).setScale(2, BigDecimal.ROUND_HALF_UP)
      val scoreResult = ScoreCalculator.convertScore(score, standard)
      val scoreText = ScoreCalculator.displayText(standard, scoreResult)
      detailTextView.text = "得分: $scoreText"
    }
  }

}
