package com.ll100.leaf.model

/**
 * A text-message code sent for confirmation.
 */
class SmsConfirmation : BaseModel()
