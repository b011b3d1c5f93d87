package com.ll100.leaf.model

import java.io.Serializable

/**
 * The outcome of one check in a batch; status is an HTTP status code.
 */
class HomeworkCheckResult : Serializable, Mappable {
    var status: Int = 0
}
