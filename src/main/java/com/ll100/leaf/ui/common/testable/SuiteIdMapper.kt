/*
 * Key selector that returns the id of a SuitePage's suite, for grouping pages by suite.
 */
package com.ll100.leaf.ui.common.testable

internal object SuiteIdMapper {
    @JvmStatic
    fun toSuiteId(page: SuitePage): Long {
        return page.suite.id
    }
}
