package com.ll100.leaf.event.errorbag

/**
 * Posted on the EventBus when a question is removed from the errorbag, so the stats reload.
 */
class ErrorbagChangedEvent
