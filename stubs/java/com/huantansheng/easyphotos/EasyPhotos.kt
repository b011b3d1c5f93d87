// Stand-in for EasyPhotos (not served by any registry here): only the members this app calls, written from its callers.
package com.huantansheng.easyphotos

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.huantansheng.easyphotos.Builder.AlbumBuilder
import com.huantansheng.easyphotos.engine.ImageEngine

/**
 * Entry points of the photo picker. There is no album screen: AlbumBuilder.start hands the choice
 * to whatever activity answers ACTION_GET_CONTENT (album) or ACTION_IMAGE_CAPTURE (camera), and
 * the photos come back from that activity's result. See AlbumBuilder for the result contract.
 */
object EasyPhotos {
    /** Optional result extra: an ArrayList of Photo, used as is when present. */
    const val RESULT_PHOTOS = "com.huantansheng.easyphotos.RESULT_PHOTOS"

    /** Optional boolean result extra, passed on as isOriginal. */
    const val RESULT_SELECTED_ORIGINAL = "com.huantansheng.easyphotos.RESULT_SELECTED_ORIGINAL"

    @JvmStatic
    fun createAlbum(activity: FragmentActivity, isShowCamera: Boolean, useWidth: Boolean, imageEngine: ImageEngine): AlbumBuilder =
        AlbumBuilder({ activity }, false)

    @JvmStatic
    fun createAlbum(fragment: Fragment, isShowCamera: Boolean, useWidth: Boolean, imageEngine: ImageEngine): AlbumBuilder =
        AlbumBuilder({ fragment.requireActivity() }, false)

    @JvmStatic
    fun createCamera(fragment: Fragment, useWidth: Boolean): AlbumBuilder =
        AlbumBuilder({ fragment.requireActivity() }, true)
}
