/*
 * Wraps a Long so it can be passed where a PageMarker is expected.
 */
package com.ll100.leaf.ui.common.testable

class LongKey(val value: Long) : PageMarker
