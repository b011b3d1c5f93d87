/*
 * Requests by POST an UploadStorage holding the upload host, directory and token.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UploadStorage

class QiniuUploadTokenRequest: JsonRequest<UploadStorage>(), ApiRequest {
    fun prepare() {
        endpoint = "/v3/qiniu_upload_token"
        method = "POST"
    }
}
