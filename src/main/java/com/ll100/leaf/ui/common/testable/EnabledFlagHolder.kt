/*
 * Holds a single enabled flag as an immutable PageMarker value.
 */
package com.ll100.leaf.ui.common.testable

class EnabledFlagHolder(val enabled: Boolean) : PageMarker
