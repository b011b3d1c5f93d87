/*
 * Drives the start, log-in and privacy-consent jobs through the real screens via AppHost, against
 * StandInServer. Each test either stores a signed-in user with signIn or goes through loginScreen
 * and logIn. Some tests first change the server's store or stop the server, then launch. Results
 * are read from three places: the order of activities in host.shown, the application's shared
 * preferences and session, and the token holder's access token. Each test gets its own AppHost,
 * which is closed after it.
 */
package com.ll100.leaf

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.others.PageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The jobs start, log in and privacy, through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
  /**
   * JUnit builds a new instance for every test, so each test starts with a fresh host.
   */
  private val host = AppHost()

  /**
   * Runs after each test, failed ones too, so a test's screens and server do not carry into the
   * next.
   */
  @After fun close() = host.close()

  /** A user signed in before: a token the stand-in issued and the account, stored as the login screen stores them. */

  /** Opens each bottom tab and waits for a text of its data. */
  private fun tabsShow(vararg tabAndText: Pair<String, String>) = tabAndText.forEach { (tab, text) -> host.click(tab); host.shows(text) }

  @Test
  fun storedStudentTokenMigratesChecksUpdateAndOpensStudentTabs() {
    host.signIn("student", "student-pass")
    // A target revision stored before launch: the assertions below expect the migration and
    // update-dialog screens in the route and the key removed afterwards.
    host.app.sharedPreferences.edit().putString(VersionBroadcastReceiver.targetRevisionExtra, "2").apply()
    host.launch().until { it is StudentMainActivity }
    // host.shown keeps every activity in the order it appeared, so an extra or missing screen on
    // the start path fails the exact list.
    assertEquals(listOf("LaunchActivity", "MigrationActivity", "UpdateDialogActivity", "StudentMainActivity"), host.shown.map { it.javaClass.simpleName })
    assertNull(host.app.sharedPreferences.getString(VersionBroadcastReceiver.targetRevisionExtra, null))
    host.shows("七年级英语") // the first tab: the grade's subjects
    // Each pair is a bottom tab's id and a text from the server's seed that the tab's data must
    // show.
    tabsShow("student_homework" to "Unit 1 单元测试", "student_errorbag" to "Unit 1 My name's Gina", "student_me" to "账号: S100001", "student_study" to "七年级英语")
  }

  @Test
  fun noTokenShowsLoginThenTeacherLogsInAndIsRoutedByStoredToken() {
    host.loginScreen()
    // Finishing the main screen leaves the app while the token stays stored.
    host.logIn("teacher", "teacher-pass").until { it is TeacherMainActivity }.activity.finish() // leaves the app
    // The count is 2 because host.shown still holds the first TeacherMainActivity, so only a
    // second one proves the relaunch routed there.
    host.settle().launch().until { host.shown.count { it is TeacherMainActivity } == 2 } // the stored token leads there again
    host.shows("人教版 七年级上册") // the first tab: the class's schoolbook and its textbooks
    tabsShow("teacher_homework" to "已完成 2 / 3", "teacher_errorbag" to "2024-2025学年 第一学期", "teacher_cart" to "20题 (100分)",
      "teacher_me" to "账号: T200001", "teacher_study" to "Unit 1 My name's Gina")
  }

  @Test
  fun studentLogsInWithPassword() {
    host.loginScreen()
    host.logIn("student", "student-pass").until { it is StudentMainActivity }
    host.shows("七年级英语")
    // A successful log-in with the box ticked records privacy revision 1 in the session.
    assertEquals(1, host.app.session.acceptedPrivacyRevision().get())
  }

  @Test
  fun wrongPasswordShowsTheError() {
    host.loginScreen()
    host.logIn("student", "wrong")
    host.shows("用户名或密码无效.")
    assertTrue(host.activity is SessionActivity)
    // No access token is kept after the refused log-in.
    assertNull(host.app.tokenHolder.token.accessToken)
  }

  @Test
  fun untickedPrivacyBoxRefusesLogin() {
    host.loginScreen()
    // tick = false leaves the privacy box unticked, which must block the request before any token
    // is stored.
    host.logIn("student", "student-pass", tick = false)
    host.shows("登陆前请先阅读并同意相关协议")
    assertTrue(host.activity is SessionActivity)
    assertNull(host.app.tokenHolder.token.accessToken)
  }

  @Test
  fun studentLogsInWithTextMessageCode() {
    host.loginScreen().click("验证码登录").type("sms_phone_edittext", "13800000001").click("sms_send_button")
    host.shows("秒后重发")
    // The code is read from the server's store under "sms:<phone>" instead of from a text message.
    val code = host.server.store.get("sms:13800000001")!!.asJsonObject["code"].asString
    host.type("sms_code_edittext", code).click("sms_submit_button").until { it is StudentMainActivity }
    host.shows("七年级英语")
  }

  @Test
  fun consentAskedAtStartIsKept() {
    host.signIn("student", "student-pass")
    // Deleting the stored revision puts the user in the state of having signed in before consent
    // was asked.
    host.app.session.acceptedPrivacyRevision().delete() // signed in before consent was asked
    host.launch().until { it is StudentMainActivity }
    host.shows("同意并继续").click("同意并继续")
    assertEquals(1, host.app.session.acceptedPrivacyRevision().get()) // not asked again at the next start
  }

  @Test
  fun signedInUserStaysSignedInWhileTheServerCannotBeReached() {
    host.signIn("student", "student-pass")
    // The server is stopped before launch; after 3 s the account must still be there, so failed
    // requests do not sign the user out.
    host.server.shutdown()
    host.launch().settle(3000)
    assertNotNull(host.app.session.currentAccount().get())
  }

  @Test
  fun newerPrivacyRevisionAsksConsentAndSettingsWithdrawIt() {
    host.signIn("student", "student-pass")
    // Revision 2 is newer than the revision 1 accepted at signIn, which makes the start ask for
    // consent again.
    val page = host.server.store.get("/v3/commons/pages/privacy")!!.asJsonObject.apply { addProperty("revision", 2) }
    host.server.store.put("/v3/commons/pages/privacy", page.toString())
    host.launch().until { it is StudentMainActivity }
    val head = host.shows("隐私政策更新提示").find("《隐私政策》") as TextView
    (head.text as Spanned).getSpans(0, head.length(), ClickableSpan::class.java).first().onClick(head)
    // The link's clickable span opens PageActivity with the policy.
    host.settle(300).until { it is PageActivity }
    host.shows("隐私政策")
    val web = Shadow.extract<ShadowWebView>(host.views(host.find("web_view")).first { it is WebView }) // the X5 view's system one
    // The page's text reaches the web view through loadDataWithBaseURL, which the shadow records.
    assertTrue(web.lastLoadDataWithBaseURL.data.contains("本应用只收集"))
    host.activity.onBackPressed()
    host.settle(300).click("同意并继续")
    // Agreeing after reading stores the newer revision.
    assertEquals(2, host.app.session.acceptedPrivacyRevision().get())

    // SettingActivity is matched by its simple name.
    host.click("student_me").click("student_me_setting_layout").until { it.javaClass.simpleName == "SettingActivity" }
    host.click("privacy_layout").until { it is PageActivity }
    host.shows("隐私政策").click("撤回").click("确定")
    host.until { it is SessionActivity }
    // Withdrawing consent clears both the accepted revision and the token and returns to the
    // log-in screen.
    assertNull(host.app.session.acceptedPrivacyRevision().get())
    assertNull(host.app.tokenHolder.token.accessToken)
  }
}
