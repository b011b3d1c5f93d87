/*
 * Hides the page's console output.
 */
package com.ll100.leaf.ui.common.widget

import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.WebChromeClient

internal class QuietChromeClient : WebChromeClient() {
    /**
     * Returning true marks each console message as handled, so none goes to default handling.
     */
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        return true
    }
}
