package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.MediaItem2
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.PlayState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.dip

/**
 * The audio clips of one question, one row each (the question's audio, the student's recordings,
 * the closing audio). Tapping a row plays its clip on the shared player; tapping the playing row
 * stops it. setItems, setAudioPlayer and render must be called before use.
 */
class ItemCell(context: Context) : LinearLayout(context) {
  private var items: List<MediaItem2> = emptyList()
  private var onError: (Throwable) -> Unit = {}
  private lateinit var audioPlayer: AudioPlayer
  private val rows = mutableListOf<TextView>()
  private var itemIndex = -1
  private val disposables = CompositeDisposable()

  init {
    orientation = VERTICAL
  }

  fun setItems(items: List<MediaItem2>) {
    this.items = items
  }

  fun setOnError(onError: (Throwable) -> Unit) {
    this.onError = onError
  }

  fun setAudioPlayer(audioPlayer: AudioPlayer) {
    this.audioPlayer = audioPlayer
  }

  fun render() {
    removeAllViews()
    rows.clear()
    var recordingNumber = 0
    items.forEachIndexed { position, item ->
      val title = when {
        !item.flag -> "你的录音${++recordingNumber}"
        position == 0 && item.duration == null -> "题目音频"
        else -> "答案音频"
      }
      val row = TextView(context).apply {
        text = item.duration?.let { "$title  ${DateFormats.formatDuration(it.toLong())}" } ?: title
        gravity = Gravity.CENTER_VERTICAL
        compoundDrawablePadding = dip(8)
        setPadding(0, dip(6), 0, dip(6))
        setOnClickListener { toggle(position) }
      }
      rows.add(row)
      addView(row)
    }
    showIdle()
  }

  /**
   * Stops the clip this cell is playing and shows every row idle.
   */
  fun clear() {
    disposables.clear()
    if (itemIndex >= 0) audioPlayer.stop()
    itemIndex = -1
    showIdle()
  }

  /**
   * Marks the row at index as the current one (shown playing); -1 or an index past the rows marks
   * none.
   */
  fun setItemIndex(index: Int) {
    itemIndex = index
    rows.forEachIndexed { position, row ->
      val icon = if (position == index) R.drawable.audio_pause_simple else R.drawable.audio_start_simple
      row.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, icon), null, null, null)
    }
  }

  private fun showIdle() {
    setItemIndex(itemIndex)
  }

  private fun toggle(position: Int) {
    val wasPlaying = itemIndex == position
    clear()
    if (!wasPlaying) play(position)
  }

  private fun play(position: Int) {
    val item = items[position]
    setItemIndex(position)
    disposables.add(audioPlayer.prepare(context, Uri.parse(item.url))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        if (item.start > 0) audioPlayer.seekTo(item.start)
        audioPlayer.play()
      }, {
        setItemIndex(-1)
        onError(it)
      }))
    disposables.add(AudioPlayerEvents.eventsOf(audioPlayer, PlayState.ENDED).subscribe({
      setItemIndex(-1)
    }, onError))
  }

  override fun onDetachedFromWindow() {
    disposables.clear()
    super.onDetachedFromWindow()
  }
}
