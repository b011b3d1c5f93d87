/*
 * Shows an icon at one character of a question's text and, when tapped, plays or stops that
 * question's accessibility audio. A tap reads the tag: if it equals PLAYING_TAG, the tag is reset
 * and playback stopped; otherwise the tag is set and fetchAudio subscribes to play. Each emission
 * from play shows the audio icon, and an error or completion brings back the accessibility icon.
 * Both icon methods set a new icon span over [position, position + 1) in the shared builder and
 * give the builder back to the text view so it redraws.
 */
package com.ll100.leaf.ui.common.testable

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.widget.IconImageSpan
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class AccessibilitySpan(
  private val position: Int,
  private val textView: StyledTextView,
  private val builder: SpannableStringBuilder,
  props: QuestionProps,
  private val env: RenderEnv
) : ClickableSpan() {
  // Tag set on the text view while the accessibility audio is playing
  private val PLAYING_TAG = 100
  /**
   * Holds the subscription made by each fetchAudio call.
   */
  private val disposables = CompositeDisposable()
  private val question: Question = props.question
  private val dataSource: SummaryBinder? = props.renderer

  init {
    dataSource?.getDisplayInfo()?.setListener {}
  }

  private fun showAccessibilityIcon() = textView.apply {
    tag = 0
    val icon = SpannableRenderer.tintDrawable(
      ContextCompat.getDrawable(env.context, R.drawable.ic_accessibility)!!,
      env.context
    ).apply {
      setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
    val c = IconImageSpan(icon)
    // The span covers only the one character at position, so the builder must already hold text at
    // that offset.
    builder.setSpan(c, position, position + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    // Setting the builder again as text makes the view show the span that was just added.
    text = this@AccessibilitySpan.builder
  }

  private fun showAudioIcon() = textView.apply {
    tag = PLAYING_TAG
    val icon = SpannableRenderer.tintDrawable(
      ContextCompat.getDrawable(env.context, R.drawable.ic_audio_reading)!!,
      env.context
    ).apply {
      setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
    val c = IconImageSpan(icon)
    builder.setSpan(c, position, position + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    text = this@AccessibilitySpan.builder
  }

  fun fetchAudio() {
    // The `!!` throws if the question has no accessibility content; the dataSource and
    // getDisplayInfo null checks do not guard against that.
    dataSource?.getDisplayInfo()?.play(
      question.id.toString(),
      question.contentAccessibility!!
    )?.subscribe(
      Consumer { showAudioIcon() },
      Consumer { showAccessibilityIcon() },
      Action { showAccessibilityIcon() }
    )?.addToComposite(disposables)
  }

  override fun onClick(widget: View) {
    // Taps alternate the state: the first tap sets the tag to 100 and starts audio, and a second
    // tap sees 100, resets the tag to 0 and stops audio.
    if (widget.tag == PLAYING_TAG) {
      textView.tag = 0
      dataSource?.getDisplayInfo()?.stop()
    } else {
      textView.tag = PLAYING_TAG
      fetchAudio()
    }
  }

  override fun updateDrawState(textPaint: TextPaint) {
    super.updateDrawState(textPaint)
    textPaint.apply {
      // Draws the span in the link color with no underline.
      color = linkColor
      isUnderlineText = false
    }
  }
}
