package com.ll100.leaf.ui.common.widget

import com.ll100.leaf.utils.JsonCodec
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.PublishProcessor
import io.reactivex.subjects.PublishSubject
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit

class BridgeWebViewClient : WebViewClient() {
    /**
     * Only ever incremented, so ids are unique per instance: the third request becomes
     * "request-3".
     */
    private var requestCounter = 0

    /**
     * Reading these lateinit fields before attachTo throws UninitializedPropertyAccessException.
     */
    lateinit var subscriber: OnceSubscriber<BridgeMessage>
    lateinit var requests: PublishProcessor<BridgeMessage>
    lateinit var responses: PublishSubject<JavaScriptResult>

    var isX5Supported: Boolean = false
        private set

    private fun createRequest(name: String, payload: String): BridgeMessage {
        requestCounter++

        val message = BridgeMessage()
        message.name = name
        message.payload = payload
        message.requestId = "request-" + requestCounter

        return message
    }

    /**
     * The message is built once, so each subscription re-sends the same id. If no matching answer
     * arrives within 100 seconds, the stream fails with a TimeoutException.
     */
    fun sendRequest(name: String, payload: String): Observable<String> {
        val message = createRequest(name, payload)
        // Listen for the matching response before the request is dispatched to the page.
        return Observable.create<JavaScriptResult> { subscriber ->
                subscriber.setDisposable(responses
                    .filter { it.requestId == message.requestId }
                    .subscribe(
                        { subscriber.onNext(it); subscriber.onComplete() },
                        { subscriber.onError(it) }))
                requests.onNext(message)
            }
            .timeout(100, TimeUnit.SECONDS)
            .flatMap(ResponseToResultMapper)
    }

    fun evaluateRequest(method: BridgeMessage, subscription: Subscription, webView: WebView) {
        // Pulls the next queued message, so delivery keeps flowing after the first pull from
        // onPageFinished.
        subscription.request(1)
        val script = "window.onBridge(" + JsonCodec.toJson(method) + ")"
        webView.evaluateJavascript(script, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                // The callback value is the JSON that window.onBridge returned.
                val result = JsonCodec.fromJson(value, JavaScriptResult::class.java)
               // A "promise" state means the page answers later through a bridge:// URL.
               if (result.state != "promise") responses.onNext(result)
            }
        })
    }

    fun attachTo(webView: WebView) {
        webView.webViewClient = this
        requests = PublishProcessor.create()
        responses = PublishSubject.create()
        subscriber = object : OnceSubscriber<BridgeMessage>() {
            override fun onNext(method: BridgeMessage) {
                evaluateRequest(method, subscription, webView)
            }
        }

        // Holds up to 10000 messages while the page loads. Beyond that, the stream signals an
        // overflow error.
        requests.onBackpressureBuffer(10000)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber)

        webView.loadUrl("file:///android_asset/html/index.html")
        // True only when the X5 extension is non-null.
        isX5Supported = webView.x5WebViewExtension != null
        webView.webChromeClient = QuietChromeClient()
    }

    override fun onPageFinished(webView: WebView, url: String) {
        // Requests are only dispatched once the bridge page has loaded.
        subscriber.requestOnce()
    }

    override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
        val url = request.url

        // The page reports asynchronous results via bridge://response?request_id=...&state=...&data=...&error=...
        if (url.scheme == "bridge") {
            if (url.host == "response") {
                val result = JavaScriptResult()
                // The !! throws if request_id is absent.
                result.requestId = url.getQueryParameter("request_id")!!
                // A missing state counts as "error", so the caller receives a failure.
                result.state = url.getQueryParameter("state") ?: "error"
                result.data = url.getQueryParameter("data")
                result.error = url.getQueryParameter("error")
                responses.onNext(result)
            }
            return true
        }
        return false
    }

}
