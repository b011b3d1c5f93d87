/*
 * Uploads one file to Qiniu storage using the host, directory and token from an UploadStorage, and
 * reports the result as an Observable. The Observable emits one string, the JSON reply text, and
 * then completes. On failure it errors with a RuntimeException whose message includes Qiniu's
 * error.
 */
package com.ll100.leaf.client

import com.qiniu.android.common.FixedZone
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.ll100.leaf.model.UploadStorage
import io.reactivex.Observable
import org.json.JSONObject

class QiniuUploader {
    companion object {
        fun upload(qiniuToken: UploadStorage, entry: UploadEntry): Observable<String> {
            // Observable.create runs its block on every subscription, so each subscriber starts a
            // new upload.
            return Observable.create<String> {
                // Uploads go to the host the token request names ("http://..." or a bare host, which means https).
                val zone = FixedZone(arrayOf(qiniuToken.host.substringAfter("://")))
                val uploadManager = UploadManager(Configuration.Builder().zone(zone).useHttps(!qiniuToken.host.startsWith("http://")).build())
                val file = entry.file
                // The stored key is uploadDir, a slash, then the file's own name; for example, dir
                // plus a.png gives dir/a.png.
                uploadManager.put(file, qiniuToken.uploadDir + "/" + file.getName(), qiniuToken.token, object : UpCompletionHandler {
                    override fun complete(key: String?, info: ResponseInfo, response: JSONObject?) {
                        if (info.isOK()) {
                            it.onNext(response!!.toString())
                            it.onComplete()
                        } else {
                            it.onError(RuntimeException("上传失败, 错误信息: ${info.error}"))
                        }
                    }

                }, null)
            }
        }
    }

}
