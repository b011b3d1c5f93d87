package com.ll100.leaf.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream

/**
 * The host's WebView as a browser for the app's own asset pages (the JS bridge page, html/index.html): the page's
 * scripts run in Rhino, with `window` as the global object and the interfaces added by addJavascriptInterface on it;
 * evaluateJavascript answers its callback with the JSON of the value, and the client hears onPageStarted/onPageFinished.
 * Other URLs load as Robolectric's ShadowWebView has them (nothing runs).
 */
@Implements(WebView::class)
class BridgeWebViewShadow : ShadowWebView() {
  @RealObject private lateinit var web: WebView
  private val main = Handler(Looper.getMainLooper())
  private val interfaces = mutableMapOf<String, Any>()
  private var scripts: List<String>? = null // the loaded page's scripts, run on the first evaluation
  private var scope: ScriptableObject? = null

  @Implementation
  override fun loadUrl(url: String) {
    super.loadUrl(url)
    if (!url.startsWith(ASSETS)) return
    val page = web.context.assets.open(url.removePrefix(ASSETS)).bufferedReader().use { it.readText() }
    scripts = Regex("<script[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(page).map { it.groupValues[1] }.toList()
    scope = null
    main.post {
      webViewClient?.onPageStarted(web, url, null)
      webViewClient?.onPageFinished(web, url)
    }
  }

  @Implementation
  override fun addJavascriptInterface(target: Any, name: String) {
    super.addJavascriptInterface(target, name)
    interfaces[name] = target
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    val json = scripts?.let { run(script) } ?: "null"
    main.post { callback?.onReceiveValue(json) }
  }

  /** Runs [script] in the page and returns its value as JSON ("null" for undefined or an error, as WebView does). */
  private fun run(script: String): String {
    val cx = Context.enter()
    try {
      cx.optimizationLevel = -1 // interpreted: no generated classes in the sandbox
      cx.wrapFactory.isJavaPrimitiveWrap = false
      val page = scope ?: cx.initStandardObjects().also { global ->
        global.put("window", global, global)
        global.put("document", global, Context.javaToJS(Document(), global))
        interfaces.forEach { (name, target) -> global.put(name, global, Context.javaToJS(target, global)) }
        scripts!!.forEach { cx.evaluateString(global, it, "index.html", 1, null) }
        scope = global
      }
      val value = cx.evaluateString(page, script, "evaluateJavascript", 1, null)
      if (value == null || value is Undefined) return "null"
      return NativeJSON.stringify(cx, page, value, null, null) as? String ?: "null"
    } catch (e: Exception) {
      System.err.println("page script failed: $e")
      return "null"
    } finally {
      Context.exit()
    }
  }

  /** The DOM the page's scripts touch: a 2D canvas that draws text and gives its PNG as a data URL. */
  class Document {
    fun createElement(tag: String): CanvasElement = CanvasElement()
  }

  class CanvasElement {
    var width = 300
    var height = 150
    private val drawing = Context2D(this)
    fun getContext(type: String): Context2D = drawing
    fun toDataURL(type: String): String {
      val png = ByteArrayOutputStream().also { drawing.bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
      return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
    }
  }

  class Context2D(private val canvas: CanvasElement) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bitmap: Bitmap? = null
    var font = "10px sans-serif"
      set(value) { field = value; Regex("(\\d+)px").find(value)?.let { paint.textSize = it.groupValues[1].toFloat() } }
    var fillStyle = "#000000"
    var textBaseline = "alphabetic"

    fun bitmap(): Bitmap = bitmap?.takeIf { it.width == canvas.width && it.height == canvas.height }
      ?: Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also { bitmap = it }

    fun measureText(text: String) = TextMetrics(paint.measureText(text).toDouble())

    fun fillText(text: String, x: Double, y: Double) {
      paint.color = Color.parseColor(fillStyle)
      val top = if (textBaseline == "middle") y - (paint.ascent() + paint.descent()) / 2 else y
      Canvas(bitmap()).drawText(text, x.toFloat(), top.toFloat(), paint)
    }
  }

  class TextMetrics(@JvmField val width: Double)

  private companion object {
    const val ASSETS = "file:///android_asset/"
  }
}
