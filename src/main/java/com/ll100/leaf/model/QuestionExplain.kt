/*
 * One question's explanation HTML; Interpretation.build() fills one per question detail.
 */
package com.ll100.leaf.model

import java.io.Serializable

class QuestionExplain : Serializable, Mappable {
    var questionId: Long = 0
    var contentHtml: String? = null
}
