package com.ll100.leaf.client

/**
 * One plain name/value form or query parameter.
 */
class ParamEntry(val key: String, val value: String)
