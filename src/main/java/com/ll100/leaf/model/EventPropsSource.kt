/*
 * Serializable source of event properties, whose out projection lets implementers narrow the value
 * type.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface EventPropsSource: Serializable {
    val eventProps: MutableMap<String, out Any?>
}
