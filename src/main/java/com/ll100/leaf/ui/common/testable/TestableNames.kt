package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.EventPropsSource
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.utils.AudioPlayer

internal val AudioPlayer.currentMediaId: String?
    get() = exoPlayer?.currentMediaItem?.mediaId

/**
 * Plays the playlist from the given item, seconds into it.
 */
internal fun AudioPlayer.seekTo(itemIndex: Int, seconds: Long) {
    exoPlayer?.seekTo(itemIndex, seconds * 1000)
}

/**
 * Tracks the event with those of the items that carry event properties.
 */
internal fun AnalyticsTracker.track(event: String, vararg items: Any?) =
    trackEventWithProps(event, *items.filterIsInstance<EventPropsSource>().toTypedArray())

/**
 * The paper screen as the speakable stages reach it (the fragment's activity).
 */
internal fun FragmentActivity?.alertError(error: Throwable) = (this as BaseActivity).alertError(error)

internal fun AudioPlayer.prepare(context: Context?, uri: Uri?) = prepare(context!!, uri)
