/*
 * Immutable record of an id with an optional score, label, description and ItemResult.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.vendor.speech.ItemResult
import java.math.BigDecimal

class InputRecord(val id: Long, val overallScore: BigDecimal?, val label: String?, val description: String?, val scoreResult: ItemResult?)
