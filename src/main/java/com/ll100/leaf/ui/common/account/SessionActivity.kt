/*
 * Implements the sign-in screen: it first fetches the privacy and teenager privacy pages in
 * parallel, and only when both arrive does it wire the links, the privacy checkbox and the
 * buttons. The checkbox state decides what the login button does. A credential login stores the
 * accepted revisions, saves the returned token, fetches the account and routes it to phone
 * binding, upgrade or home. Two other entry paths arrive through onActivityResult: an account
 * returned by the auth-code screen, or a perishable token that is exchanged for a session.
 * Logo-tap polling runs only between onStart and onStop.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding3.view.clicks
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccessTokenCreate
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.CommonsPageRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AuthSession
import com.ll100.leaf.model.Page
import com.ll100.leaf.startup.PrivacyChecker
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.common.SelectCityGradeActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.other.defaults.UpdateDefaults
import com.ll100.leaf.ui.others.PageActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@ActivityLayout(R.layout.activity_session)
class SessionActivity : BaseActivity3() {
  val loginButton by bindView<Button>(R.id.session_button_login)
  val forgotPasswordButton by bindView<Button>(R.id.session_button_forgot_password)
  val usernameEditText by bindView<EditText>(R.id.session_edittext_username)
  val passwordEditText by bindView<EditText>(R.id.session_edittext_password)
  val authcodeEditText by bindView<EditText>(R.id.session_edittext_authcode)
  val logoImageView by bindView<ImageView>(R.id.session_logo)
  val authCodeButton by bindView<Button>(R.id.auth_code_button)
  val privacyCheckBox by bindView<CheckedTextView>(R.id.check_button)
  /**
   * Assigned only when both page fetches in loadData succeed; the link spans and submitLogin read
   * them, so neither may run before that.
   */
  lateinit var privacyPage: Page
  lateinit var teenagerPrivacyPage: Page
  /**
   * Created by startDebugPolling in onStart and disposed in onStop, so each visible period has its
   * own subscription.
   */
  private var subscription: Disposable? = null
  lateinit var privacyChecker: PrivacyChecker

  /**
   * Configures a page request for the slug and delivers its result on the main thread, so the
   * callbacks can touch views.
   */
  private fun fetchPage(slug: String): Observable<Page> {
    val request = CommonsPageRequest().also {
      it.configureRequest()
      it.setSlug(slug)
    }
    return executeRequest(request).observeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Both spans cover the brackets too; for example "隐私协议" becomes six characters, so the spans run
   * over 0 to 6.
   */
  private fun createPageLinkSpan(title: String, page: Page): SpannableString {
    val string = SpannableString("《${title}》")
    string.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.student_theme)), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    string.setSpan(PageLinkSpan(page), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return string
  }

  override fun setupContentView() {
    super.setupContentView()
    val window = window
    updateBottomPadding(privacyCheckBox)

    // The statusBarColor set below only takes effect when the window draws the system bar
    // background and the translucent flag is cleared.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = ContextCompat.getColor(this, R.color.default_background_color)
  }

  override fun loadData(savedInstanceState: Bundle?) {
    privacyChecker = PrivacyChecker(this)
    showProgress("数据加载中....")
    // The zip emits only after both fetches succeed. If either fails, the error branch runs
    // instead and none of the listeners below are attached.
    Observable.zip(
      fetchPage("privacy"),
      fetchPage("teenager_privacy"),
      BiFunction<Page, Page, Unit> { privacy, teenagerPage ->
        privacyPage = privacy
        teenagerPrivacyPage = teenagerPage
      }).observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        dismissCurrentDialog()

        // Any stored revision enables the button, even one that differs from the revision of the
        // page just fetched.
        updateLoginButton(session.acceptedPrivacyRevision().get() != null)

        forgotPasswordButton.setOnClickListener {
          startActivity<ForgetPasswordActivity>()
        }

        // The logo bitmap is decoded from app.audioDir's path when that value is non-null.
        val logo = app.audioDir
        if (logo != null) {
          logoImageView.setImageBitmap(BitmapFactory.decodeFile(logo.path))
        }

        run {
          val builder = SpannableStringBuilder("已阅读并同意")
          builder.append(createPageLinkSpan("隐私协议", privacyPage))
          builder.append("与")
          builder.append(createPageLinkSpan("儿童隐私协议", teenagerPrivacyPage))
          // Without LinkMovementMethod the ClickableSpans would not receive taps.
          privacyCheckBox.movementMethod = LinkMovementMethod.getInstance()
          privacyCheckBox.text = builder
          privacyCheckBox.isChecked = session.acceptedPrivacyRevision().get() != null
          // The checked state is toggled by hand here; only the button changes now, while
          // acceptance is stored later, in submitLogin.
          privacyCheckBox.setOnClickListener {
            privacyCheckBox.isChecked = !privacyCheckBox.isChecked
            updateLoginButton(privacyCheckBox.isChecked)
          }
        }

        authCodeButton.setOnClickListener {
          startActivityForResult<SessionAuthcodeActivity>(accountResult)
        }

      }, {
        dismissCurrentDialog()
        alertError(it)
      })
  }

  override fun onBackPressed() {
    handleBackPressed()
  }

  /**
   * Each call replaces the previous click listener, so the button's behaviour follows only the
   * latest checkbox state.
   */
  private fun updateLoginButton(enable: Boolean) {
    if (enable) {
      loginButton.setBackgroundColor(ContextCompat.getColor(this, R.color.student_theme))
      loginButton.setOnClickListener {
        submitLogin()
      }
    } else {
      loginButton.setBackgroundColor(ContextCompat.getColor(this, R.color.border_primary_color))
      loginButton.setOnClickListener {
        alertDialog("登陆前请先阅读并同意相关协议")
      }
    }
  }

  private fun simulateLogin(account: Account) {
    dismissCurrentDialog()
    mixpanel.trackEventWithProps("模拟登录", account)
    completeLogin(account)
  }

  private fun submitLogin() {
    showProgress("正在登录")
    // The button stays disabled until doFinally, which blocks a second request while one is still
    // in flight.
    app.reset()
    loginButton.isEnabled = false
    // The revisions are recorded before the request, so they stay stored even if the login fails.
    session.acceptedPrivacyRevision().set(privacyPage.revision)
    session.acceptedTeenagerPrivacyRevision().set(teenagerPrivacyPage.revision)

    val request = AccessTokenRequest().also {
      it.setLogin(usernameEditText.text.toString())
      it.setPassword(passwordEditText.text.toString())
      it.setAuthcode(authcodeEditText.text.toString())
    }

    // The token is saved inside the flatMap before fetchAccount, so the account request is sent
    // with the new session.
    executeRequest(request)
      .flatMap {
        saveSession(it)
        fetchAccount()
      }.observeOn(AndroidSchedulers.mainThread())
      .doFinally { loginButton.isEnabled = true }
      .subscribe({
        saveAccount(it)
        // An account needing an upgrade with no phone goes to phone binding, one with a phone goes
        // to the upgrade screen, and any other account goes home.
        if (currentAccount().requireUpgrade) {
          if (currentAccount().phone.isNullOrEmpty()) {
            redirectToBindPhone()
          } else {
            redirectToUpgrade()
          }
        } else {
          goToHome(currentAccount())
        }
      }, {
        alertDialog(errorMessageOf(it))
      });
  }

  /**
   * Unlike submitLogin, this path does not disable the login button, and it routes through
   * simulateLogin, which tracks the event.
   */
  private fun loginWithToken(perishableToken: String) {
    showProgress("正在登录")

    val request = AccessTokenCreate().also {
      it.configurePost()
      it.setPerishableToken(perishableToken)
    }

    executeRequest(request)
      .flatMap {
        saveSession(it)
        fetchAccount()
      }.observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        saveAccount(it)
        simulateLogin(currentAccount())
      }, {
        alertDialog(errorMessageOf(it))
      })
  }

  override fun onResume() {
    if (appSettings.needsUpdate()) {
      UpdateDefaults.check(this)
    }
    // privacyChecker is assigned in loadData, and loadData must run before this point for the call
    // to succeed.
    privacyChecker.showPrivacyIfNeeded()
    super.onResume()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The two result codes are checked separately: code 1 carries a perishableToken extra, while
    // accountResult (310) carries a serialized account.
    if (resultCode == 1) {
      val perishableToken = data!!.getStringExtra("perishableToken")!!
      loginWithToken(perishableToken)
    }
    if (resultCode == accountResult) {
      val account = data!!.getSerializableExtra("account") as Account
      saveAccount(account)
      goToHome(currentAccount())
    }
    // The superclass call runs for every result, including those handled above.
    super.onActivityResult(requestCode, resultCode, data)
  }

  // More than 10 taps on the logo within 3 seconds opens the debug screen
  private fun startDebugPolling() {
    subscription = logoImageView.clicks()
      .map { 1 }
      .buffer(3L, TimeUnit.SECONDS)
      .filter { it -> it.size > 10 }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        startActivityForResult<DebugActivity>(1)
      }
  }

  override fun onStart() {
    super.onStart()
    startDebugPolling()
  }

  override fun onStop() {
    super.onStop()
    // This pairs with onStart, so the buffered tap stream stops while the screen is not visible.
    subscription!!.dispose()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Only the initial touch-down hides the keyboard; later moves and lifts in the same gesture
    // are passed on unchanged.
    if (event.action == MotionEvent.ACTION_DOWN) {
      hideKeyboard()
    }
    return super.onTouchEvent(event)
  }

  /**
   * The token is kept by the app's token holder, which signs every later request with it.
   */
  private fun saveSession(authSession: AuthSession) {
    client.setToken(authSession)
  }

  private fun fetchAccount(): Observable<Account> {
    val request = AccountRequest()
    request.prepare()
    return executeRequest(request)
  }

  private fun saveAccount(account: Account) {
    session.updateAccount(account)
  }

  /**
   * A token login (a teacher acting as the account) goes straight to the account's home.
   */
  private fun completeLogin(account: Account) {
    goToHome(account)
  }

  private fun goToHome(account: Account) {
    dismissCurrentDialog()
    startActivity(homeIntent(this, account))
    finish()
  }

  /**
   * An account that must be upgraded but has no phone binds one first; the upgrade follows.
   */
  private fun redirectToBindPhone() {
    dismissCurrentDialog()
    startActivity(intentFor<BindPhoneActivity>("upgrade" to true))
    finish()
  }

  private fun redirectToUpgrade() {
    dismissCurrentDialog()
    startActivity(intentFor<AccountUpgradeActivity>())
    finish()
  }

  /**
   * The span turns a page into a tappable link that opens the page in PageActivity.
   */
  inner class PageLinkSpan(private val page: Page) : ClickableSpan() {

    /**
     * The super call is skipped, so the default link colour is never applied and the
     * ForegroundColorSpan colour stays in place.
     */
    override fun updateDrawState(ds: TextPaint) {
      ds.isUnderlineText = false  // Links are shown without underline
    }

    override fun onClick(widget: View) {
      // Cancelling pending input stops the CheckedTextView's own click listener from also toggling
      // the checkbox when a link is tapped.
      widget.cancelPendingInputEvents()
      startActivity<PageActivity>("page" to page)
    }
  }

  companion object {
    /**
     * The result code SessionAuthcodeActivity returns the signed-in account with (extra "account").
     */
    const val accountResult = 310

    /**
     * The account's home, in LaunchActivity's order: the city and grade form while a student's
     * info is missing, else the role's main screen. It starts a new task in place of the login.
     */
    fun homeIntent(context: Context, account: Account): Intent {
      // The checks run in order, so a student whose info is still required goes to
      // SelectCityGradeActivity, not StudentMainActivity.
      val target = when {
        account.isStudentInfoRequired -> SelectCityGradeActivity::class.java
        account.isStudent -> StudentMainActivity::class.java
        else -> TeacherMainActivity::class.java
      }
      // CLEAR_TASK together with NEW_TASK removes this login screen from the back stack.
      return Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
  }
}
