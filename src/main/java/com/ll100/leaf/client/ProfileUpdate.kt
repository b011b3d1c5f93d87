/*
 * PATCHes profile fields, each one optional, and decodes the reply as Account. The avatar goes
 * into the body as an UploadEntry file item, while the other fields are plain body values.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import java.io.File

class ProfileUpdate : JsonRequest<Account>(), ApiRequest {

    fun setAvatar(file: File) {
        body.addItem(UploadEntry("avatar_from_qiniu", file))
    }
    fun setGender(gender: String) {
        body.putString("gender", gender)
    }
    fun setNickname(nickname: String) {
        putBodyString("nickname", nickname)
    }
    fun setPrimaryCityId(primaryCityId: Long) {
        // Gender and city are written through body methods directly, while the other fields use
        // the putBody helpers.
        body.putLong("primary_city_id", primaryCityId)
    }
    fun setPrimaryGradeCode(gradeCode: String) {
        putBodyString("primary_grade_code", gradeCode)
    }
    fun submit() {
        endpoint = "/v3/account/profile"
        method = "PATCH"
    }
}
