package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.io.File
import java.util.Properties

/**
 * Robolectric as the app's host: the stand-in server on the port settings.properties names, the launcher activity from
 * the manifest, and each activity that the shown one starts, as a person would see them one after another.
 */
class AppHost {
  val settings = Properties().apply { File("src/main/assets/settings.properties").inputStream().use { load(it) } }
  val server: StandInServer = StandInServer.fromSettings().start(settings.getProperty("BASE_URL").substringAfterLast(':').toInt())
  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val shown = mutableListOf<Activity>()
  val activity: Activity get() = shown.last { !it.isFinishing }

  fun launch(): AppHost {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return open(intent)
  }

  fun open(intent: Intent): AppHost {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    shown += Robolectric.buildActivity(type, intent).setup().get()
    return settle()
  }

  /** Runs the main looper while background work (requests on Rx's io threads) comes back, and follows started activities. */
  fun settle(millis: Long = 1500): AppHost {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper()
      val next = shown.asReversed().firstNotNullOfOrNull { shadowOf(it).nextStartedActivity }
      if (next != null) open(next) else Thread.sleep(20)
    }
    return this
  }

  /** Waits until [condition] holds on the shown screen. */
  fun until(seconds: Int = 10, condition: (Activity) -> Boolean): AppHost {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition(activity)) {
      check(System.currentTimeMillis() < end) { "screen never reached the expected state:\n" + tree() }
      settle(100)
    }
    return this
  }

  fun texts(view: View = activity.window.decorView): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
  }

  fun tree(view: View = activity.window.decorView, indent: String = ""): String {
    val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
    val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
    val line = "$indent${view.javaClass.simpleName}$id$text${if (view.visibility == View.VISIBLE) "" else " (hidden)"}\n"
    return line + if (view is ViewGroup) (0 until view.childCount).joinToString("") { tree(view.getChildAt(it), "$indent  ") } else ""
  }

  fun screenshot(file: File): File {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
  }

  fun close() = server.shutdown()
}
