package com.ll100.leaf

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.io.File
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * Robolectric as the app's host: the stand-in server on the port settings.properties names, the launcher activity from
 * the manifest, and each activity that the shown one starts, as a person would see them one after another.
 */
class AppHost {
  val settings = Properties().apply { File("src/main/assets/settings.properties").inputStream().use { load(it) } }
  val server: StandInServer = StandInServer.fromSettings().start(settings.getProperty("BASE_URL").substringAfterLast(':').toInt())
  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  val shown = mutableListOf<Activity>()
  private val starters = mutableMapOf<Activity, Pair<Activity, Intent>>() // started for result → (starter, intent)
  private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()
  private var clock = System.currentTimeMillis() // real time the main looper's clock has caught up with
  val activity: Activity get() = shown.last { !it.isFinishing }

  /** A user signed in before: a token the stand-in issued and the account, stored as the login screen stores them. */
  fun signIn(login: String, password: String): AppHost {
    val client = app.leafClient
    app.tokenHolder.setToken(client.execute(AccessTokenRequest().apply { setLogin(login); setPassword(password) }).blockingFirst())
    app.session.updateAccount(client.execute(AccountRequest().apply { prepare() }).blockingFirst())
    app.session.acceptedPrivacyRevision().set(1)
    app.session.acceptedTeenagerPrivacyRevision().set(1)
    return this
  }

  /** Waits until a shown text contains [text]. */
  fun shows(text: String): AppHost = until { texts().any { it.contains(text) } }

  /** The teacher signed in before (as [signIn] stores it), then the app launched onto the teacher's main screen. */
  fun teacherMain(): AppHost { signIn("teacher", "teacher-pass"); return launch().until { it is TeacherMainActivity } }

  /** Waits for the shown screen to be the activity class named [name]. */
  fun on(name: String): AppHost = until { it.javaClass.simpleName == name }

  /** The login screen after its first-run privacy dialog (agreed with nothing stored: it only closes). */
  fun loginScreen(): AppHost {
    launch().until { it is SessionActivity }
    return shows("同意并继续").click("同意并继续").shows("《隐私协议》")
  }

  fun logIn(login: String, password: String, tick: Boolean = true): AppHost {
    if (tick) click("check_button")
    return type("session_edittext_username", login).type("session_edittext_password", password).click("session_button_login")
  }

  fun launch(): AppHost {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return open(intent)
  }

  fun open(intent: Intent, requestCode: Int = -1): AppHost {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val starter = shown.lastOrNull { !it.isFinishing }
    val controller = Robolectric.buildActivity(type, intent).setup()
    shown += controller.get()
    controllers[controller.get()] = controller
    if (requestCode >= 0 && starter != null) starters[shown.last()] = starter to intent
    return settle()
  }

  /**
   * Runs the main looper, its clock keeping pace with real time, while background work (requests on Rx's io threads)
   * comes back; follows started activities and hands the result of a finished activity started for result back to its
   * starter.
   */
  fun settle(millis: Long = 1500): AppHost {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
      val now = System.currentTimeMillis()
      ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS)
      clock = now
      starters.keys.filter { it.isFinishing }.forEach { done ->
        val (starter, intent) = starters.remove(done)!!
        shadowOf(starter).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
      }
      shown.filter { it.isFinishing && !it.isDestroyed }.forEach { controllers[it]!!.pause().stop().destroy() } // as the system does
      val next = shadowOf(app).nextStartedActivityForResult // every start, with its request code (-1: none)
      if (next != null) open(next.intent, next.requestCode) else Thread.sleep(20)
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

  /** The shown screen and its dialogs over it, topmost first. */
  fun windows(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing && it.context.owner() == activity }
    .map { it.window!!.decorView }.reversed() + activity.window.decorView

  private fun Context.owner(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.owner()

  /** Whether [view] lies within its window's width (a ViewPager's other pages do not). */
  private fun onScreen(view: View): Boolean {
    val x = IntArray(2).also { view.getLocationOnScreen(it) }[0]
    return view.rootView.width == 0 || x < view.rootView.width && x + view.width > 0
  }

  fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  /** The first shown view (dialogs first) with that id name or text, else whose text contains [text]. */
  fun find(text: String): View {
    val shownViews = windows().flatMap { views(it) }.filter { it.isShown && onScreen(it) }
    fun name(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
    return shownViews.firstOrNull { name(it) == text || (it as? TextView)?.text?.toString() == text }
      ?: shownViews.firstOrNull { (it as? TextView)?.text?.contains(text) == true }
      ?: error("no view \"$text\" on the screen:\n" + tree())
  }

  fun click(text: String): AppHost { find(text).performClick(); return settle(300) }

  fun type(id: String, text: String): AppHost { (find(id) as TextView).text = text; return this }

  fun texts(): List<String> = windows().flatMap { texts(it) }

  fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE || !onScreen(view) -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
  }

  fun tree(): String = windows().joinToString("") { tree(it) }

  fun tree(view: View, indent: String = ""): String {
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

  /** Clicks the row holding [text]: the nearest view up from it that takes clicks (a list item, a tab). */
  fun clickRow(text: String): AppHost {
    var view: View? = find(text)
    while (view != null && !view.hasOnClickListeners() && !view.isClickable) view = view.parent as? View
    view!!.performClick()
    return settle(300)
  }

  /**
   * Back on a screen the app started: the framework's Activity.onBackPressed ends in the screen's finish() there (a screen
   * that is not its task's root), while Robolectric's shadow of it skips the screen's own finish(). A screen's own
   * onBackPressed runs as it is.
   */
  fun back(): AppHost {
    val shown = activity
    if (shown.javaClass.getMethod("onBackPressed").declaringClass.name.startsWith("com.ll100.")) shown.onBackPressed() else shown.finish()
    return settle()
  }

  /** Picks the entry [text] of the list in the shown dialog (an AlertDialog's items). */
  fun pick(text: String): AppHost {
    var item: View = find(text)
    while (item.parent !is AdapterView<*>) item = item.parent as View
    val list = item.parent as AdapterView<*>
    val position = list.getPositionForView(item)
    list.performItemClick(item, position, list.getItemIdAtPosition(position))
    return settle(300)
  }

  /** Picks the item with [title] in the shown popup menu (its list in the latest popup window). */
  fun clickInPopupMenu(title: String): AppHost {
    val popup = shadowOf(app).latestPopupWindow!!
    val list = views(popup.contentView).first { it is ListView } as ListView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    return settle(300)
  }

  /** Stops the stand-in; the pause lets requests this app still has in flight fail on the closed port, not reach the next test's server. */
  fun close() { server.shutdown(); Thread.sleep(500) }
}
