package com.ll100.leaf.ui.teacher_cart

/**
 * Carries no data; posted on the default EventBus when questions were added to the cart, so the cart list loads again.
 */
class QuestionChangedEvent
