/*
 * A serializable timing entry; every field is nullable and starts as null.
 */
package com.ll100.leaf.model

import java.io.Serializable

class MediaTiming : Serializable, Mappable {
    var duration: Double? = null
    var position: String? = null
    var testing: String? = null
    var time: Double? = null
}
