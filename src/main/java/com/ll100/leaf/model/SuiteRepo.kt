package com.ll100.leaf.model

/**
 * The suites of a test paper, looked up by id through find(id).
 */
class SuiteRepo : ListQuery<Suite>() {
    override fun collectIds() {
        update(source().selectBy { it.id })
    }
}
