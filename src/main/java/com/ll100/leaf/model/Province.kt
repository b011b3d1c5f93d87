/*
 * A province's code and name; reading either before assignment throws.
 */
package com.ll100.leaf.model

class Province : BaseModel() {
  lateinit var code: String
  lateinit var name: String
}
