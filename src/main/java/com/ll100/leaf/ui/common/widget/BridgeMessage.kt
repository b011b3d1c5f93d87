/*
 * Holds one named bridge message with its payload and request id.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class BridgeMessage : Serializable, Mappable {
    lateinit var payload: String
    lateinit var name: String
    lateinit var requestId: String
}
