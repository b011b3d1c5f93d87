/*
 * Wraps a JzvdStd player in a view that inflates its own layout in either constructor and then
 * frees the player's start_layout id. loadVideo sizes the player to a 16:9 box and sets it up with
 * a data source that carries a Referer header. releaseVideo, stopVideo, release and pause all
 * release every Jzvd video.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import org.jetbrains.anko.dip

class CommonVideoView : LinearLayout {
  val videoView: JzvdStd by bindView(R.id.video_view)

  constructor(context: Context?) : super(context) {
    LayoutInflater.from(this.context).inflate(R.layout.common_video_view, this)
    releaseStartLayoutId()
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(this.context).inflate(R.layout.common_video_view, this)
    releaseStartLayoutId()
  }

  /**
   * The player's own start_layout shares its id with the screens' start sections (one R), so it
   * gives the id up; the player keeps its own reference to that view.
   */
  private fun releaseStartLayoutId() {
    videoView.findViewById<View>(R.id.start_layout)?.id = View.NO_ID
  }

  /**
   * releaseAllVideos is a static call, not tied to this view's player.
   */
  fun releaseVideo() {
    Jzvd.releaseAllVideos()
  }

  fun stopVideo() {
    Jzvd.releaseAllVideos()
  }

  fun loadVideo(mediaUrl: String) {
    // This setting is global and is set before setup, so fullscreen from any Jzvd player uses
    // landscape.
    Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    val screenWidth = ScreenUtils.screenWidth(context)
    // 按 16:9 计算视频高度
    val videoHeight = (screenWidth - context.dip(20)) * 9 / 16
    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight)
    videoView.layoutParams = params

    val dataSource = JZDataSource(mediaUrl)
    dataSource.headerMap.put("Referer", "https://app.example")

    videoView.setUp(dataSource, 0)
  }

  fun release() = releaseVideo()

  fun pause() = stopVideo()
}
