package com.ll100.leaf.model

import java.io.Serializable

/**
 * The outcome of one check in a batch; status is an HTTP status code.
 */
class HomeworkCheckResult : Serializable, Mappable {
    var status: Int = 0
    // The checked answer input's id, its validation errors by field, and the saved input.
    var id: Long = 0
    var errors: HashMap<String, List<String>>? = null
    var data: AnswerInput? = null
}
