/*
 * Drives the app's real screens through AppHost, tapping and typing as a user would, against a
 * local server whose store the tests seed and read. Seeding happens before a screen loads. The
 * checks read both what the screen shows and what the server stored after the action. Each test
 * builds on the same helpers: signing in and reaching Settings or Profile, reading sent SMS codes,
 * stored passwords and accounts, and tapping list rows.
 */
package com.ll100.leaf

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.ui.common.HandlePushMessageActivity
import com.ll100.leaf.ui.common.ReceiveTokenBroadcastReceiver
import com.ll100.leaf.ui.common.SelectCityGradeActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.BindPhoneActivity
import com.ll100.leaf.ui.common.account.DeactiveFormsActivity
import com.ll100.leaf.ui.common.account.ForgetPasswordActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.account.UserNameActivity
import com.ll100.leaf.ui.common.account.UserPasswordActivity
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account jobs (forgotten password, city and grade, profile and settings, updates and push, debug tools), through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts its own server and host.
   */
  private val host = AppHost()

  /**
   * Runs after every test, passed or failed, so the next test's server can take the port.
   */
  @After fun close() = host.close()

  /** The code the stand-in sent to [phone] (its inbox). */
  private fun smsCode(phone: String) = host.server.store.get("sms:$phone")!!.asJsonObject["code"].asString

  /**
   * Null when no toast has been shown.
   */
  private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

  /** Taps the list row (RecyclerView or dialog list) that shows [text]. */
  private fun AppHost.tapRow(text: String): AppHost {
    // The text must lie inside a list; otherwise the walk goes past the window's root and the cast
    // throws.
    var row: View = find(text)
    while (row.parent !is RecyclerView && row.parent !is AdapterView<*>) row = row.parent as View
    (row.parent as? AdapterView<*>)?.let { list -> list.performItemClick(row, list.getPositionForView(row), 0) } ?: row.performClick()
    return settle(300)
  }

  private fun studentSettings() {
    host.signIn("student", "student-pass")
    host.launch().until { it is StudentMainActivity }
    host.click("student_me").click("student_me_setting_layout").until { it is SettingActivity }
  }

  private fun studentProfile() {
    host.signIn("student", "student-pass")
    host.launch().until { it is StudentMainActivity }
    host.click("student_me").click("student_me_profile_layout").until { it is ProfileActivity }
  }

  /**
   * The account JSON the server keeps for that login; tests read it to confirm a change reached
   * the server, not only the screen.
   */
  private fun account(login: String) = host.server.store.get("$login:/v3/account")!!.asJsonObject

  /**
   * The password on the login's record in the "logins" collection.
   */
  private fun password(login: String) = host.server.store.find("logins", "login", login)!!["password"].asString

  // forgotten password

  @Test
  fun forgottenPasswordIsResetWithTheCodeSentToThePhone() {
    host.loginScreen().click("session_button_forgot_password").until { it is ForgetPasswordActivity }
    host.type("sms_phone_edittext", "13800000001").click("sms_send_button")
    // Waiting for the resend countdown makes sure the code request has run, so smsCode finds the
    // stored code.
    host.shows("秒后重发")
    host.type("sms_code_edittext", smsCode("13800000001"))
      .type("sms_password_edittext", "new-pass").type("sms_password_confirmation_edittext", "new-pass").click("sms_submit_button")
    host.shows("密码已重置").click("确定").until { it is SessionActivity }
    // The old password must now be refused.
    host.logIn("student", "student-pass")
    host.shows("用户名或密码无效.").click("确定")
    // tick = false: the box was ticked by the first attempt on this screen, and a second tap could
    // undo it.
    host.logIn("student", "new-pass", tick = false).until { it is StudentMainActivity }
  }

  @Test
  fun forgottenPasswordFormRefusesEmptyFieldsAndAWrongCode() {
    host.loginScreen().click("session_button_forgot_password").until { it is ForgetPasswordActivity }
    // Submitting with only the phone must raise both missing-field messages at once.
    host.type("sms_phone_edittext", "13800000001").click("sms_submit_button")
    host.shows("请输入验证码")
    host.shows("请输入新密码")
    host.click("sms_send_button")
    host.shows("秒后重发")
    // Adds one to the real code modulo 1,000,000 and pads to six digits, so the result always
    // differs from it: "004217" gives "004218", "999999" gives "000000".
    val wrong = "%06d".format((smsCode("13800000001").toInt() + 1) % 1_000_000)
    host.type("sms_code_edittext", wrong)
      .type("sms_password_edittext", "new-pass").type("sms_password_confirmation_edittext", "new-pass").click("sms_submit_button")
    host.shows("验证码错误")
    assertTrue(host.activity is ForgetPasswordActivity)
    // The refused reset must leave the stored password as it was.
    assertEquals("student-pass", password("student"))
  }

  // province, city and grade

  @Test
  fun studentWithoutCityAndGradePicksThemThenSeesTheMainScreen() {
    host.loginScreen()
    // This account has no city or grade yet, so login goes to the picker and not the main screen.
    host.logIn("newstudent", "newstudent-pass").until { it is SelectCityGradeActivity }
    host.click("submit_button")
    assertEquals("地区或年级不能为空", toast())
    host.click("city_layout")
    // The city list stays shut until a province is picked.
    assertEquals("请先选择省级单位", toast())
    host.click("province_layout")
    // Each pick closes its list and returns to the picker screen, which is what the until waits
    // for.
    host.shows("广东").tapRow("广东").until { it is SelectCityGradeActivity }
    host.click("city_layout")
    host.shows("深圳市").tapRow("深圳市").until { it is SelectCityGradeActivity }
    host.click("grade_layout")
    host.shows("七年级").tapRow("七年级").until { it is SelectCityGradeActivity }
    // The three labels must show the picks in province, city, grade order.
    assertEquals(listOf("广东", "深圳市", "七年级"), listOf("province_text_view", "city_text_view", "grade_text_view").map { (host.find(it) as android.widget.TextView).text.toString() })
    host.click("submit_button").until { it is StudentMainActivity }
    host.shows("七年级英语")
    val account = account("newstudent")
    assertFalse(account["is_student_info_required"].asBoolean)
    assertEquals("深圳市", account["primary_city"].asJsonObject["name"].asString)
    // The server stores the grade by its code, not by its label.
    assertEquals("grade07", account["primary_grade"].asJsonObject["code"].asString)
  }

  // profile and settings

  @Test
  fun profileChangesThePassword() {
    studentProfile()
    // The mismatched confirmation is typed first, so the first message must be about the mismatch
    // and not the current password.
    host.shows("13800000001").click("student_item_password").until { it is UserPasswordActivity }
    host.type("current_password_edittext", "student-pass").type("new_password_edittext", "new-pass")
      .type("new_password_confirmation_edittext", "other").click("password_submit_button")
    host.shows("两次输入的密码不一致")
    // new_password_edittext still holds "new-pass", so only the current password is wrong on this
    // try.
    host.type("current_password_edittext", "wrong").type("new_password_confirmation_edittext", "new-pass").click("password_submit_button")
    host.shows("当前密码不正确")
    // Both refused tries must leave the stored password untouched.
    assertEquals("student-pass", password("student"))
    // The other two fields keep matching values from before, so only the current password needs
    // retyping.
    host.type("current_password_edittext", "student-pass").click("password_submit_button")
    host.shows("密码已修改").click("确定").until { it is ProfileActivity }
    assertEquals("new-pass", password("student"))
  }

  @Test
  fun profileBindsAnotherPhoneWithItsCodeThenChangesTheName() {
    studentProfile()
    host.click("student_item_phone").until { it is BindPhoneActivity }
    host.shows("当前手机号: 13800000001")
    host.type("sms_phone_edittext", "13900000009").click("sms_send_button")
    host.shows("秒后重发")
    val code = smsCode("13900000009")
    // Same off-by-one code as in the forgotten-password test, so it can never match.
    host.type("sms_code_edittext", "%06d".format((code.toInt() + 1) % 1_000_000)).click("sms_submit_button")
    host.shows("验证码错误")
    host.type("sms_code_edittext", code).click("sms_submit_button")
    host.shows("手机号已绑定").click("确定").until { it is ProfileActivity }
    host.shows("13900000009")
    assertEquals("13900000009", account("student")["phone"].asString)
    host.click("student_item_name").until { it is UserNameActivity }.type("user_change_name_et", "李小明").click("submit_button")
    // Going back to the main screen checks that its Me tab shows the new name without a fresh
    // sign-in.
    host.until { it is ProfileActivity }.back().until { it is StudentMainActivity }.shows("李小明") // the Me tab took the change
  }

  @Test
  fun wechatBindDialogShowsWhileNoWechatIsBound() {
    // An empty list of WeChat bindings is what makes the bind dialog appear after launch.
    host.server.store.put("student:/v3/account/wechat_authentications", "[]")
    host.signIn("student", "student-pass")
    host.launch().until { it is StudentMainActivity }
    host.shows("请使用微信扫描下方二维码").click("notice_dialog_dismiss_button")
    // While nothing is bound, dismissing is refused with a toast and the dialog stays.
    assertEquals("尚未绑定微信, 绑定微信后重试", toast())
    host.server.store.put("student:/v3/account/wechat_authentications", """[{ "id": 9, "name": "李明的微信" }]""")
    // The second tap succeeds only because the store now answers with one binding.
    host.click("notice_dialog_dismiss_button")
    host.until { host.texts().none { it.contains("请使用微信扫描下方二维码") } }
  }

  @Test
  fun wechatBindDialogStaysAwayUnlessTheSettingIsTrue() {
    host.server.store.put("student:/v3/account/wechat_authentications", "[]")
    // Set on the app's loaded properties before sign-in, so launch already reads "false".
    host.app.settings.loadProperties().setProperty("WECHAT_BIND", "false")
    host.signIn("student", "student-pass")
    host.launch().until { it is StudentMainActivity }
    // Waiting for the course text first makes the absence check run on a loaded screen.
    host.shows("七年级英语")
    assertTrue(host.texts().none { it.contains("请使用微信扫描下方二维码") })
  }

  @Test
  fun deactivationFormChecksItsFieldsThenSignsOut() {
    studentSettings()
    host.click("write_out_layout").until { it is DeactiveFormsActivity }
    host.click("user_submit_button")
    host.shows("\u8f93\u5165\u4fe1\u606f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165")
    host.shows("\u4e0d\u80fd\u4e3a\u7a7a")
    host.type("confirm_edittext", "\u6211\u786e\u8ba4\u5220\u9664\u8d26\u53f7").type("password_edittext", "wrong").click("user_submit_button")
    // find matches resource entry names too, so the framework's button id reaches the dialog's
    // button.
    host.click("button1") // the confirm dialog's positive button
    host.shows("密码错误")
    // A wrong password keeps the user on the form.
    assertTrue(host.activity is DeactiveFormsActivity)
    host.type("password_edittext", "student-pass").click("user_submit_button").click("button1")
    host.shows("\u8d26\u53f7\u5220\u9664\u5df2\u7533\u8bf7\u6210\u529f").click("button1").until { it is SessionActivity } // its notice, then the sign-out
    // The request ends the session: no access token remains.
    assertNull(host.app.tokenHolder.token.accessToken)
    // Exactly one deactivation form reached the server.
    assertEquals(1, host.server.store.get("student:/v3/account/student_deactive_forms")!!.asJsonArray.size())
  }

  @Test
  fun antiBlueLightToggleThenLogOut() {
    studentSettings()
    host.click("switch_night_mode")
    assertTrue(host.app.settings.isAntiBlueLightEnabled())
    // The switch takes effect at once: the overlay view on the shown screen becomes visible.
    assertEquals(View.VISIBLE, (host.activity as BaseActivity).nightModeView.visibility)
    host.click("student_item_exit").click("是").until { it is SessionActivity }
    assertNull(host.app.tokenHolder.token.accessToken)
    // Logging out clears both the token and the stored account.
    assertNull(host.app.session.currentAccount().get())
    assertEquals(View.VISIBLE, (host.activity as BaseActivity).nightModeView.visibility) // the setting stays
  }

  // update check and push messages

  @Test
  fun newerReleaseOpensTheUpdateDialog() {
    // Seeds an upgrade answer with one newer release and no forced upgrade.
    host.server.store.put("/api/v1/upgrade_info", """{ "must_upgrade": false, "latest_download_url": null, "new_releases": [
      { "version": "9.9.9", "changelogs": "更快更稳", "download_url": "https://download.invalid/app.apk",
        "published_on": "2026-01-01", "revision": "999999" } ] }""")
    host.signIn("student", "student-pass")
    host.launch().until { it is UpdateDialogActivity }
    host.shows("9.9.9")
    host.shows("更快更稳")
    // the launch and the main screen's resume each send the broadcast: an answer may come for each
    while (host.activity is UpdateDialogActivity) host.click("以后再说").settle(1000)
    host.until { it is StudentMainActivity }
  }

  @Test
  fun requiredUpgradeCannotBePutOff() {
    // must_upgrade true with no releases listed still opens the dialog.
    host.server.store.put("/api/v1/upgrade_info", """{ "must_upgrade": true, "latest_download_url": "https://download.invalid/app.apk", "new_releases": [] }""")
    host.signIn("student", "student-pass")
    host.launch().until { it is UpdateDialogActivity }
    host.shows("当前版本过旧, 请更新到最新版本")
    assertTrue(host.texts().contains("立即更新"))
    // A forced upgrade offers no way to put it off.
    assertFalse(host.texts().contains("以后再说"))
  }

  @Test
  fun handedOverTokenSignsTheAppInThenAPushLinkOpens() {
    // The token is fetched straight from the server and not stored, so the app starts signed out.
    val token = host.app.leafClient.execute(AccessTokenRequest().apply { setLogin("student"); setPassword("student-pass") }).blockingFirst()
    val handOver = Intent(host.app, ReceiveTokenBroadcastReceiver::class.java).putExtra("token", token.accessToken)
    // A copy of handOver, so this wrong pusher never stays on handOver itself.
    ReceiveTokenBroadcastReceiver().onReceive(host.app, Intent(handOver).putExtra("pusher", "http://other.invalid"))
    // The pusher does not match the app's base URL, so the token is refused.
    assertNull(host.app.tokenHolder.token.accessToken) // for another server: not taken
    ReceiveTokenBroadcastReceiver().onReceive(host.app, handOver.putExtra("pusher", host.app.settings.baseUrl))
    val end = System.currentTimeMillis() + 10_000
    // The receiver loads the account in the background; polls for it for up to ten seconds.
    while (host.app.session.currentAccount().get() == null && System.currentTimeMillis() < end) host.settle(100)
    assertEquals(token.accessToken, host.app.tokenHolder.token.accessToken)
    // Marks the privacy revisions as accepted, as signIn does, so launch goes straight to the main
    // screen.
    host.app.session.acceptedPrivacyRevision().set(1)
    host.app.session.acceptedTeenagerPrivacyRevision().set(1)
    host.launch().until { it is StudentMainActivity }
    val push = """{ "url": "https://example.com/student/homeworks/1" }""" // a push message's link opens as Android opens a link
    // Builds the push screen directly, with the message JSON in its "data" extra.
    Robolectric.buildActivity(HandlePushMessageActivity::class.java, Intent().putExtra("data", push)).setup()
    val opened = shadowOf(host.app).nextStartedActivity
    // No package is set on the intent, so it is left to any app that can view the link.
    assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/student/homeworks/1", null), listOf(opened.action, opened.dataString, opened.`package`))
  }

  // debug tools

  /** Taps the login screen's logo as often as SessionActivity counts (more than 10 in 3 s) until DebugActivity opens. */
  private fun openDebugScreen() {
    // A second round covers a first one that did not open the screen in time.
    repeat(2) {
      if (host.activity !is DebugActivity) {
        val logo = host.find("session_logo")
        // Twelve taps go past the count the login screen needs.
        repeat(12) { logo.performClick() }
        // 3.5 s is longer than the 3 s window, so taps from this round do not count toward a
        // second round.
        host.settle(3500)
      }
    }
    host.until { it is DebugActivity }
  }

  @Test
  fun debugScreenHandsAScannedLoginBack() {
    // Maps the scan code to the login it signs in as.
    host.server.store.put("/v2/personations/scan-code-1", """{ "login": "student" }""")
    host.loginScreen()
    openDebugScreen()
    host.click("util_scan_to_login").click("submit_button")
    // An empty code is refused with a prompt.
    host.shows("请输入登录码")
    // A known code hands the login back and opens the student's main screen.
    host.type("user_change_name_et", "scan-code-1").click("submit_button").until { it is StudentMainActivity }
    host.shows("七年级英语")
  }

  @Test
  fun debugToggleStoresTheSwitch() {
    host.loginScreen()
    openDebugScreen()
    host.click("util_debug_cb") // restarts the app a second later: nothing here lets that time pass
    // The switch is stored the moment it is tapped.
    assertTrue(host.app.settings.isDebugEnabled())
  }

  @Test
  fun debugChannelPickStoresTheChannel() {
    host.loginScreen()
    openDebugScreen()
    host.click("channel_dialog").tapRow("测试版") // restarts the app a second later: nothing here lets that time pass
    // The label picked maps to the stored channel code "beta".
    assertEquals("beta", host.app.settings.appChannel())
  }
}
