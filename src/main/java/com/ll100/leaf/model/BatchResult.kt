package com.ll100.leaf.model

class BatchResult : BaseModel() {
    var result: MutableList<HomeworkCheckResult> = ArrayList()

    /**
     * Any status outside 200–299 counts as an error, so 5 results with 3 successes give 2 errors.
     */
    val errorsCount: Int
        get() = result.size - successCount

    // Results with a 2xx status count as successful
    val successCount: Int
        get() = result.count { 200 <= it.status && it.status <= 299 }
}
