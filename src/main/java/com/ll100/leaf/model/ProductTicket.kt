/*
 * A record pairing a product id with its ticket code string.
 */
package com.ll100.leaf.model

class ProductTicket: BaseModel() {
    var productId: Long = 0
    lateinit var ticketCode: String
}
