/*
 * Wraps an AnswerInput2 so it can be treated as a PageMarker.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput2

class InputHolder(val input: AnswerInput2) : PageMarker
