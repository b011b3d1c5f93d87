/*
 * A keypoint label paired with a numeric weight that starts at 0.0.
 */
package com.ll100.leaf.model

import java.io.Serializable

class KeypointWeight : Serializable, Mappable {

    lateinit var keypoint: String
    var weight: Double = 0.0

}
