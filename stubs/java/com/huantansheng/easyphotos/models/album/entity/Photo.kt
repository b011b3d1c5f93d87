// Stand-in for EasyPhotos (not served by any registry here): only the members this app calls, written from its callers.
package com.huantansheng.easyphotos.models.album.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/** One chosen picture: its content or file uri, and the file path when it is a local file. */
class Photo(
    var name: String?,
    var uri: Uri,
    var path: String?,
    var size: Long,
    var type: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeParcelable(uri, flags)
        dest.writeString(path)
        dest.writeLong(size)
        dest.writeString(type)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Photo> {
            override fun createFromParcel(source: Parcel) = Photo(
                source.readString(),
                source.readParcelable(Uri::class.java.classLoader)!!,
                source.readString(),
                source.readLong(),
                source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
        }
    }
}
