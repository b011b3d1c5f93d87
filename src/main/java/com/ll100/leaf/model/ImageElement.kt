/*
 * A serializable image description; Gson's SerializedName maps the JSON key "vertical-align" to
 * verticalAlign.
 */
package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ImageElement : Serializable, Mappable {
    lateinit var data: String
    lateinit var height: String
    @SerializedName("vertical-align")
    var verticalAlign: String? = null
    lateinit var width: String
}
