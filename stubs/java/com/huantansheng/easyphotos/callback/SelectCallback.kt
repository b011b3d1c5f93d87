// Stand-in for EasyPhotos (not served by any registry here): only the members this app calls, written from its callers.
package com.huantansheng.easyphotos.callback

import com.huantansheng.easyphotos.models.album.entity.Photo

/** Receives the chosen photos when the picker returns RESULT_OK; nothing is called on cancel. */
abstract class SelectCallback {
    abstract fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean)
}
