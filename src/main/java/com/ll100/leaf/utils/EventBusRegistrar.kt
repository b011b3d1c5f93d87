/*
 * Registers a subscriber on the default EventBus unless it is already registered.
 */
package com.ll100.leaf.utils

import org.greenrobot.eventbus.EventBus

object EventBusRegistrar {
  fun register(subscribe: Any) {
    if (!EventBus.getDefault().isRegistered(subscribe)) {
      EventBus.getDefault().register(subscribe)
    }
  }
}
