/*
 * Result of a bridged call, tied to its request by requestId. It carries a state string plus
 * optional data and error text.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class JavaScriptResult: Serializable, Mappable {
    lateinit var state: String
    lateinit var requestId: String
    var data: String? = null
    var error: String? = null
    override fun toString(): String {
        return "JavaScriptResult(state='$state', requestId='$requestId', data=$data, error=$error)"
    }
}
