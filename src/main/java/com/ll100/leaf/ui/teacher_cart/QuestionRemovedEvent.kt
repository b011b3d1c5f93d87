/*
 * Empty marker posted on EventBus after a question box leaves the cart.
 */
package com.ll100.leaf.ui.teacher_cart

class QuestionRemovedEvent {}
