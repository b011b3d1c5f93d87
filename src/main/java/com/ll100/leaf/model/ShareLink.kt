package com.ll100.leaf.model

/**
 * The link under which a homework's results are shared.
 */
class ShareLink : BaseModel() {
    lateinit var url: String
}
