package com.ll100.leaf.model

/**
 * A text page of the service (privacy policy and the like); a new revision asks for consent again.
 */
class Page : BaseModel() {
  lateinit var slug: String
  lateinit var title: String
  var revision: Int = 0
  var summary: String? = null
  var contentHtml: String? = null
}
