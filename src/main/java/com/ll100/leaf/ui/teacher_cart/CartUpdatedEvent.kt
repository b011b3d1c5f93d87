package com.ll100.leaf.ui.teacher_cart

/**
 * Carries no data; posted on the default EventBus when the cart's questions were changed from the similar-question screen.
 */
class CartUpdatedEvent
