/*
 * Holds an index, a mutable position and an Int-to-pair mapping for one InputGroupElement.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.InputGroupElement

class InputGroupCursor(val index: Int, var position: Int, val inputGroupElement: InputGroupElement, val inputMapping: MutableMap<Int, Pair<Int, Int>> = HashMap())
