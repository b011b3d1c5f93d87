/*
 * A WebView from the imported SDK that both constructors set up the same way. Three named
 * JavaScript interfaces are removed, password saving and file access are turned off, and
 * JavaScript and DOM storage are turned on.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

class CommonWebView : WebView {

    constructor(context: Context, attrs: AttributeSet) : super(createConfigContext(context), attrs) {
        removeJavascriptInterface("searchBoxJavaBridge_")
        removeJavascriptInterface("accessibility")
        removeJavascriptInterface("accessibilityTraversal")
        settings.let {
            it.savePassword = false
            it.allowFileAccess = false
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
        }
    }

    constructor(context: Context) : super(createConfigContext(context)) {
        removeJavascriptInterface("searchBoxJavaBridge_")
        removeJavascriptInterface("accessibility")
        removeJavascriptInterface("accessibilityTraversal")
        settings.let {
            it.savePassword = false
            it.allowFileAccess = false
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
        }
    }

    companion object {
        /**
         * Both constructors pass the superclass a context made by createConfigurationContext from
         * a newly constructed Configuration, not the caller's context itself.
         */
        fun createConfigContext(context: Context): Context {
            val newUiConfig = Configuration()
            return context.createConfigurationContext(newUiConfig)
        }
    }

}
