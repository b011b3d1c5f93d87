/*
 * Provides a base Android activity that sets up edge-to-edge window insets, an optional toolbar, a
 * night-mode overlay and a web bridge in onCreate, then posts the subclass's loadData hook. It
 * also wraps alert, confirm and progress dialogs as RxJava Observables that emit the tapped
 * button's code. Every dialog goes through showDialog, which keeps one currentDialog and dismisses
 * the previous one first. Errors are turned into dialogs; an unauthorized or account-invalid error
 * clears the session and routes to SessionActivity.
 */
package com.ll100.leaf.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotterknife.bindOptionalView
import com.ll100.common.layout.LayoutFinder
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.RevokeTokenRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.ui.common.widget.BridgeWebViewClient
import com.ll100.leaf.ui.common.widget.CommonWebView
import com.ll100.leaf.ui.common.widget.HighlightOverlayView
import com.jaeger.library.StatusBarUtil

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.io.IOException
import timber.log.Timber

abstract class BaseActivity: BaseActivity2() {
	/**
	 * Read-through accessors on the app object; each access reads the current value rather than
	 * keeping a copy.
	 */
	val client: TokenHolder get() = app.tokenHolder
	val session: AccountStore get() = app.session
	val store: FormulaCache get() = app.formulaCache
	val localStore: Theme get() = app.theme
	val appSettings: Settings get() = app.settings

	/**
	 * The single dialog most recently shown through showDialog; showing another one first
	 * dismisses this one.
	 */
	protected var currentDialog: Dialog? = null
	lateinit var bridge: BridgeWebViewClient
	private var lastBackPressTime: Long = 0
	lateinit var nightModeView: HighlightOverlayView
	val menuButton: TextView? by bindOptionalView(R.id.toolbar_menu)
	val toolbarTitle: TextView? by bindOptionalView(R.id.toolbar_title)
	/**
	 * Defaults to default_background_color in onCreate and is handed to the night-mode overlay on
	 * every onResume.
	 */
	var statusBarColor = 0; private set
	val toolbar: Toolbar? by bindOptionalView(R.id.toolbar)

	/**
	 * Runs after all view setup, through app.postTask; an AccountInvalidException thrown here is
	 * shown to the user and then leads to logout.
	 */
	@Throws(AccountInvalidException::class)
	protected open fun loadData(savedInstanceState: Bundle?) {

	}

	/**
	 * The overlay is created every time, but it is only added when the layout put a child into the
	 * content frame.
	 */
	protected open fun setupContentView() {
		val layoutResID = LayoutFinder.layoutOf(this)

		nightModeView = HighlightOverlayView(this)
		layoutResID?.let {
			setContentView(it)
		}
		val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
		if (contentView?.getChildAt(0) != null) {
			val layoutParams = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			this.addContentView(nightModeView, layoutParams)
		}
	}

	/**
	 * These flags let content draw behind the status and navigation bars, so the listener below
	 * adds the status-bar inset as top padding.
	 */
	protected open fun setupSystemUi() {
		val decorView: View = window.decorView
		val option = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
		decorView.systemUiVisibility = option

		val rootView = decorView.findViewById<ViewGroup>(android.R.id.content)

		rootView.setOnApplyWindowInsetsListener { v, insets ->
			v.setPadding(v.paddingLeft, insets.systemWindowInsetTop,
				v.paddingRight, v.paddingBottom)

			// For example, a bottom inset of 48 changes the navigation bar color, while an inset
			// of 126 leaves it as it is.
			if (insets.systemWindowInsetBottom < 60) {
				window.navigationBarColor = 0x00000000
			}

			return@setOnApplyWindowInsetsListener insets
		}
	}

	/**
	 * Does nothing when the layout has no R.id.toolbar; otherwise the up arrow behaves like the
	 * back key.
	 */
	protected fun setupToolbar() {
		toolbar?.let { toolbar ->
			setSupportActionBar(toolbar)
			supportActionBar!!.setDisplayHomeAsUpEnabled(true)
			supportActionBar!!.setDisplayShowTitleEnabled(false)

			toolbar.setNavigationOnClickListener {
				onBackPressed()
			}
		}
	}

	fun isFinishingOrDestroyed(): Boolean {
		return isFinishing || isDestroyed
	}

	/**
	 * doFinally runs whether the revoke request succeeds or fails, so the local session is always
	 * cleared and this activity finished.
	 */
	fun logout() {
		showProgress("正在退出")
		val request = RevokeTokenRequest()
		request.withTokenHolder(session.currentTokenHolder())
		request.putAccessToken()
		executeRequest(request).observeOn(AndroidSchedulers.mainThread())
			.doFinally(Action {
				session.clear()
				dismissCurrentDialog()

				val activity = Class.forName("com.ll100.leaf.ui.common.account.SessionActivity")
				val intent = Intent(this, activity)
				// When sessions are disabled the activity only finishes and no login screen is
				// started.
				if (!appSettings.isSessionDisabled()) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
					startActivity(intent)
				}
				finish()

			})
			.subscribe(IgnoreStringConsumer, IgnoreErrorConsumerThree)
	}

	fun handleAccountInvalid(exception: Exception) {
		val consumer = Consumer<Int> {
			logout()
		}
		alertErrorWithCallback(exception).subscribe(consumer)
	}

    fun alertDialog(message: String, title: String? = null) {
		alertDialogWithCallback(message, title).subscribe()
	}

	fun alertDialogAndFinish(message: String) {
		alertDialogWithCallback(message).subscribe(Consumer {
			finish()
		}, IgnoreErrorConsumer)
	}

	/**
	 * Cold Observable, so a new dialog is built on each subscribe; because it cannot be cancelled,
	 * the only way out is the button, which emits its code and then completes.
	 */
	fun alertDialogWithCallback(message: String, title: String? = null): Observable<Int> {
		return Observable.create(ObservableOnSubscribe<Int> { subscriber ->
			val builder = AlertDialog.Builder(this)
			builder.setCancelable(false)
			builder.setMessage(message)
			title?.let { builder.setTitle(title) }
			builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
				override fun onClick(dialog: DialogInterface?, resultCode: Int) {
					subscriber.onNext(resultCode)
					subscriber.onComplete()
				}
			})
			this.showBuilderDialog(builder)
		})
	}

	fun alertError(error: Throwable) {
		alertErrorWithCallback(error).subscribe(IgnoreIntegerConsumer, IgnoreErrorConsumerOne)
	}

	fun alertErrorAndFinish(error: Throwable) {
		alertErrorWithCallback(error).subscribe(Consumer {
			finish()
		}, IgnoreErrorConsumerTwo)
	}

	/**
	 * The error is always logged first. For an unauthorized error the returned Observable is
	 * empty, so callers' onNext work, such as finish() in alertErrorAndFinish, does not run.
	 */
	fun alertErrorWithCallback(error: Throwable): Observable<Int> {
		Timber.e(error, "alertErrorWithCallback")
		if (error is ClientUnauthorizedException) {
			// 登录失效: 确认后清除会话并回到登录页, 不向调用方发出结果
			val consumer = Consumer<Int> {
				session.clear()
				val activity = Class.forName("com.ll100.leaf.ui.common.account.SessionActivity")
				val intent = Intent(this, activity)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				// CLEAR_TASK removes the existing back stack, so the login screen becomes the only
				// activity in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
				startActivity(intent)
			}

			alertDialogWithCallback(error.message!!).subscribe(consumer)
			return Observable.empty<Int>()
		}

		return alertDialogWithCallback(errorMessageOf(error))
	}

	/**
	 * Changes only the window; setStatusBarColor also stores the color for the overlay.
	 */
	fun applyStatusBarColor(color: Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			window.statusBarColor = color
		} else {
			StatusBarUtil.setColor(this, color)
		}
	}

	fun setStatusBarColor(color: Int) {
		statusBarColor = color
		applyStatusBarColor(color)
	}

	/**
	 * setupSystemUi runs before super.onCreate. statusBarColor is assigned after setupContentView
	 * and setupToolbar, so a value set during those calls is replaced by the default.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		setupSystemUi()

		super.onCreate(savedInstanceState)

		val web = CommonWebView(this)
		bridge = BridgeWebViewClient()
		bridge.attachTo(web)

		setupContentView()
		setupToolbar()
		statusBarColor = ContextCompat.getColor(this, R.color.default_background_color)

		// Only AccountInvalidException is caught here; other exceptions from loadData propagate
		// out of the posted task.
		app.postTask(Runnable {
			try {
				loadData(savedInstanceState)
			} catch (exception: AccountInvalidException) {
				handleAccountInvalid(exception)
			}
		})
	}

	override fun onResume() {
		super.onResume()

		// Reapplied on each resume so that a change to the anti-blue-light setting made elsewhere
		// shows when returning here.
		nightModeView.showLoading(appSettings.isAntiBlueLightEnabled(), this, statusBarColor)
		AppCompatDelegate.setDefaultNightMode(-1)
	}

	/**
	 * Dismisses a dialog that is still showing before the activity is destroyed.
	 */
	override fun onDestroy() {
		if (currentDialog != null) {
			if (currentDialog!!.isShowing) {
				currentDialog!!.dismiss()
			}
		}
		super.onDestroy()
	}

	/**
	 * Double-press window of 2000 ms: a press at 10000 shows the toast, a press at 11500 (gap
	 * 1500) sends the home intent, and a press at 12500 (gap 2500) shows the toast again. The
	 * activity is not finished.
	 */
	fun handleBackPressed() {
		val currentTimeMillis = System.currentTimeMillis()
		if (currentTimeMillis - lastBackPressTime > 2000) {
			val toast = Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT)
			toast.show()

			lastBackPressTime = currentTimeMillis
		} else {
			//  模拟 HOME 事件
			startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
		}
	}

	/**
	 * Requires the layout to contain R.id.toolbar_menu; the !! throws otherwise.
	 */
	protected fun setMenuTitle(menuTitle: String) {
		menuButton!!.visibility = View.VISIBLE
		menuButton!!.text = menuTitle
	}

	protected fun setMenuAction(menuTitle: String, onClickListener: View.OnClickListener) {
		menuButton!!.visibility = View.VISIBLE
		menuButton!!.text = menuTitle
		menuButton!!.setOnClickListener(onClickListener)
	}

	protected fun setToolbarTitle(title: String) {
		toolbarTitle?.text = title
	}

	protected fun setActionBarTitle(title: String) {
		toolbar!!.title = title
	}

	/**
	 * Skipped while finishing or destroyed. Swapping the dialog on the UI thread keeps at most one
	 * dialog tracked in currentDialog.
	 */
	fun showDialog(dialog: Dialog) {
		if (isFinishing) {
			return
		}

		if (isDestroyed) {
			return
		}

		runOnUiThread {
			dismissCurrentDialog()
			dialog.show()
			currentDialog = dialog
		}
	}


	fun dismissCurrentDialog() {
		dismissDialog(currentDialog)
	}

	/**
	 * Uses cancel rather than dismiss, so any cancel listener on the dialog fires.
	 */
	fun dismissDialog(dialog: Dialog?) {
		if (isFinishing) {
			return
		}

		if (Build.VERSION.SDK_INT >= 17) {
			if (isDestroyed) {
				return
			}
		}

		if (dialog != null && dialog.isShowing) {
			runOnUiThread { dialog.cancel() }
		}
	}

	/**
	 * Any IOException gets one generic network message; otherwise the exception's message is used,
	 * or a fallback built from its toString when the message is null.
	 */
	fun errorMessageOf(error: Throwable): String {
		if (error is IOException) {
			return "网络链接失败, 请稍后重试"
		}

		return error.message ?: "未知错误 $error"
	}

	/**
	 * Uses the decor view's window token, so it works without knowing which view has focus.
	 */
	fun hideKeyboard() {
		val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		if (imm.isActive) {
			val v = window.decorView
			imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
		}
	}

	fun showBuilderDialog(builder: AlertDialog.Builder) {
		runOnUiThread {
			showDialog(builder.create())
		}
	}

	/**
	 * Complements setupSystemUi, which pads only the top; each view passed here takes the bottom
	 * inset as its bottom padding.
	 */
	fun updateBottomPadding(view: View) {
		ViewCompat.setOnApplyWindowInsetsListener(view, object : OnApplyWindowInsetsListener {
			override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
				val bottomPadding = insets.systemWindowInsetBottom
				v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
				return insets
			}
		})
	}

    /**
     * The cancel button completes without emitting, so subscribers can tell a confirmation from a
     * cancel by whether onNext fired.
     */
    fun confirmDialog(title: String, message: String, action: String, cancel: String): Observable<Int> {
		return Observable.create(ObservableOnSubscribe<Int> { subscriber ->
			val builder = AlertDialog.Builder(this)
			builder.setCancelable(false)
			builder.setTitle(title)
			builder.setMessage(message)
			builder.setNegativeButton(cancel) { _, _ -> subscriber.onComplete() }
			builder.setPositiveButton(action) { _, resultCode ->
				subscriber.onNext(resultCode)
				subscriber.onComplete()
			}
			this.showBuilderDialog(builder)
		})
	}

	/**
	 * Not cancelable, so it stays until dismissCurrentDialog or another showDialog replaces it, as
	 * logout does.
	 */
	fun showProgress(message: String) {
		runOnUiThread {
			val dialog = ProgressDialog(this)
			dialog.setCancelable(false)
			dialog.setMessage(message)
			showDialog(dialog)
		}
	}

	/**
	 * No-op consumers. Passing one as the error consumer makes failures be swallowed instead of
	 * taking RxJava's missing-onError path.
	 */
	object IgnoreIntegerConsumer : Consumer<Int> {
		override fun accept(t: Int?) {

		}
	}

	object IgnoreErrorConsumerOne : Consumer<Throwable> {
		override fun accept(t: Throwable?) {

		}
	}

	object IgnoreErrorConsumerTwo : Consumer<Throwable> {
		override fun accept(t: Throwable?) {

		}
	}

	object IgnoreErrorConsumerThree : Consumer<Throwable> {
		override fun accept(t: Throwable?) {

		}
	}

	object IgnoreErrorConsumer : Consumer<Throwable> {
		override fun accept(t: Throwable?) {

		}
	}

	object IgnoreStringConsumer : Consumer<String> {
		override fun accept(t: String?) {

		}
	}
}
