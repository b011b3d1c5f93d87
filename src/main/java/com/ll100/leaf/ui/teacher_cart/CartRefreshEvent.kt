package com.ll100.leaf.ui.teacher_cart

/**
 * Carries no data; posted on the default EventBus when the cart's courseware lists should load again (a test paper was created, changed or deleted).
 */
class CartRefreshEvent
