package com.ll100.leaf.base

import android.widget.Toast
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Account

/**
 * The base of every screen shown to a signed-in user. The one content hook is BaseActivity's
 * loadData(savedInstanceState); an AccountInvalidException thrown there (e.g. by currentAccount())
 * shows the error and signs out.
 *
 * One name per thing. Callers use these names (old name → name to call):
 *   UserBaseActivity, BaseUserActivity, AppEnv (as a base) → BaseActivity3
 *   onHandleCreate, onCreateContent, init, initView, onInit, setupViews (the content hook) → loadData(savedInstanceState)
 *   currentUser, currentUser(), loadAccount(), requireAccount(), localAccount(), loggedAccount(),
 *     studentAccount(), teacherAccount(), viewProps (StudentDetailActivity) → currentAccount()
 *   session() → session;  appDelegate() → app;  appDelegate().properties() → appSettings.loadProperties();
 *     appDelegate().shouldCheckUpdate() → appSettings.needsUpdate();  getStore(), appStorage → store
 *   invokeRequestBackground(r), execute(r), request(r), requestPrivately(r), r.executeRequest() → executeRequest(r)
 *   Throwable.alert() → alertError(t);  Throwable.errorMessageOf() → errorMessageOf(t)
 *   showToast(msg), the top-level import com.ll100.leaf.base.showMessage → showMessage(msg) (a short Toast)
 *   showAlert(msg), alertMessage(msg), showAlertMessage(msg), showMessageDialog(msg) → alertDialog(msg)
 *   showAlertDialog, createAlertObservable, alertMessageObservable → alertDialogWithCallback(msg)
 *   alertErrorObservable → alertErrorWithCallback(t);  reportError(t) → alertError(t)
 *   prompt(..) → confirmDialog(title, message, action, cancel)
 *   showLoading(msg), showProgressDialog(msg) → showProgress(msg);  hideLoading() → dismissCurrentDialog()
 *   isActivityDestroyed() → isFinishingOrDestroyed()
 *   setTitleText(t), toolbarTitle = t, toolBarTitle = t → setToolbarTitle(t);  actionBarTitle = t → setActionBarTitle(t)
 *   statusBarColor = c, setPageBackgroundColor(c) → setStatusBarColor(c)
 *   menuAction(t, l), setToolbarAction(t, l), addActionButton(t) { } → setMenuAction(t) { } (a lambda works: SAM)
 *   menuButton2 → menuButton;  toolbar2 → toolbar
 *   intentArguments().get<T>(k), intentStore[k], bucket[k], bucket.getObject(k) → bucket.get(k) as T
 *   bucketManager.createBucket() → bucketManager.create();  compositeDisposable → disposables
 *   appSettings.speechSettings(), evaluatorConfig() → appSettings.speechOptions()
 *   session.updateCurrentAccount(a), session.saveAccount(a) → session.updateAccount(a)
 * SessionActivity's login steps (saveSession, fetchAccount, saveAccount, completeLogin, goToHome,
 * redirectToBindPhone, redirectToUpgrade, AppEnv.accountResult) are that screen's own members.
 */
abstract class BaseActivity3 : BaseActivity() {

    /**
     * The signed-in account; throws when none is stored.
     */
    @Throws(AccountInvalidException::class)
    fun currentAccount(): Account {
        return session.currentAccount().get() ?: throw AccountInvalidException("登录信息已失效, 请重新登录")
    }

    fun showMessage(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}
