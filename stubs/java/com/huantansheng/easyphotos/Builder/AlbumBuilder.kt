// Stand-in for EasyPhotos (not served by any registry here): only the members this app calls, written from its callers.
package com.huantansheng.easyphotos.Builder

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * start() launches, through the activity's ActivityResultRegistry (so the result arrives by the
 * normal onActivityResult path), either ACTION_GET_CONTENT for any image type (album; EXTRA_ALLOW_MULTIPLE
 * when the count is above one) or ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to a new file (camera).
 * On RESULT_OK the callback gets, in this order of preference: the Photo list in
 * EasyPhotos.RESULT_PHOTOS; the uris of the result's ClipData; the result's data uri; for the
 * camera, the output file if something was written to it. The list is cut to setCount. On any other
 * result the callback is not called. Under Robolectric a test answers with
 * shadowOf(activity).receiveResult(startedIntent, Activity.RESULT_OK, Intent().setData(uri)).
 */
class AlbumBuilder internal constructor(private val host: () -> FragmentActivity, private val camera: Boolean) {
    private var fileProviderAuthority: String? = null
    private var count = 1

    fun setFileProviderAuthority(authority: String): AlbumBuilder {
        fileProviderAuthority = authority
        return this
    }

    fun setCount(count: Int): AlbumBuilder {
        this.count = count
        return this
    }

    fun start(callback: SelectCallback) {
        val activity = host()
        val output = if (camera) newOutputFile(activity) else null
        val intent = if (output != null) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri(activity, output))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
        }

        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "easyphotos#" + NEXT_KEY.incrementAndGet(),
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val original = data?.getBooleanExtra(EasyPhotos.RESULT_SELECTED_ORIGINAL, false) ?: false
                callback.onResult(readPhotos(activity, data, output), original)
            }
        }
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            launcher.unregister()
        }
    }

    private fun readPhotos(context: Context, data: Intent?, cameraFile: File?): ArrayList<Photo> {
        val photos = ArrayList<Photo>()
        @Suppress("DEPRECATION")
        val given = data?.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
        val clip = data?.clipData
        when {
            given != null -> photos.addAll(given)
            clip != null -> (0 until clip.itemCount).mapNotNullTo(photos) { i -> clip.getItemAt(i).uri?.let { toPhoto(context, it) } }
            data?.data != null -> photos.add(toPhoto(context, data.data!!))
            cameraFile != null && cameraFile.length() > 0 -> photos.add(toPhoto(context, Uri.fromFile(cameraFile)))
        }
        while (photos.size > maxOf(count, 1)) photos.removeAt(photos.size - 1)
        return photos
    }

    private fun toPhoto(context: Context, uri: Uri): Photo {
        val path = if (uri.scheme == "file") uri.path else null
        val type = context.contentResolver.getType(uri)
            ?: path?.let { if (it.endsWith(".png", true)) "image/png" else "image/jpeg" }
        return Photo(uri.lastPathSegment, uri, path, path?.let { File(it).length() } ?: 0L, type)
    }

    private fun newOutputFile(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
        dir.mkdirs()
        return File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
    }

    private fun outputUri(context: Context, file: File): Uri {
        val authority = fileProviderAuthority
        if (authority != null) {
            try {
                return FileProvider.getUriForFile(context, authority, file)
            } catch (e: RuntimeException) {
                // No provider path covers the file: a plain file uri is used instead.
            }
        }
        return Uri.fromFile(file)
    }

    private companion object {
        val NEXT_KEY = AtomicInteger()
    }
}
