/*
 * Wraps the element response type in ArrayList so that a JSON array reply parses as a list.
 */
package com.ll100.leaf.client

import com.ll100.leaf.utils.ParameterizedTypeImpl

abstract class ListRequestBase<T> : JsonRequest<ArrayList<T>>() {
  init {
    responseType = ParameterizedTypeImpl(ArrayList::class.java, responseType)
  }
}
