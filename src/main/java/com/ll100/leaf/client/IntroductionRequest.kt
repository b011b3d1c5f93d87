/*
 * Sends a POST with a ticket code to the student introductions endpoint and expects a
 * ProductTicket; a null code leaves ticket_code out of the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ProductTicket

class IntroductionRequest : JsonRequest<ProductTicket>(), ApiRequest {
  init {
    endpoint = "/v3/students/introductions"
    method = "POST"
  }

  fun setTicketCode(ticketCode: String?) {
    ticketCode?.let { body.putString("ticket_code", it) }
  }
}
