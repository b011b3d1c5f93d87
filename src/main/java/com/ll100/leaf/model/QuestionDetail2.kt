package com.ll100.leaf.model

/**
 * The answer key of one question: correct inputs and the explanation (text, nodes and media).
 */
class QuestionDetail2 : BaseModel() {
    var questionId: Long = 0
    var correctInputs: List<QuestionInput> = mutableListOf()
    var explainContentHtml: String? = null
    var formattedExplan: List<ContentNode2>? = null
    var explanMediaType: MediaType? = null
    var explanMediaUrl: String? = null
}
