/*
 * Shows a web form in a WebView that is driven by a stream of ViewModel states, and reports user
 * actions as UiEvent values on uiEvents. bindViews looks up each widget and assigns it to a
 * property. Each assignment runs that property's block, which turns clicks into events and
 * subscribes the widget to part of states, adding every subscription to disposeBag. While loading,
 * only the progress group shows. After loading, either the form or the empty-accounts text shows,
 * depending on emptyEmailAccounts. The page can close itself through a JavaScript bridge, and
 * wantCloseForm and error drive a confirmation dialog and a snackbar that the lifecycle callbacks
 * tear down.
 */
package com.prilelin.client.features.messagewebform

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The lint warning is suppressed because the form's WebView has JavaScript switched on below.
 */
@SuppressLint("SetJavaScriptEnabled")
class MessageWebFormView(private val activity: AppCompatActivity) :
        MviCoreView<MessageWebFormView.UiEvent, MessageWebFormView.ViewModel>() {

    /**
     * This is kept so that a dialog already on screen is not stacked again, and so that onDestroy
     * can dismiss it.
     */
    private var closeFormDialog: AlertDialog? = null
    /**
     * This is the single error snackbar on screen; configureNotifications replaces or clears it,
     * and onPause drops it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The toolbar becomes the activity's action bar with an empty title, and its navigation taps
     * become BackClicked.
     */
    private var toolbar: Toolbar by disposeBag.binding {

        activity.setSupportActionBar(it)
        it.title = ""

        it.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var messageForm: WebView by disposeBag.binding { webView ->

        CookieManager.getInstance().setAcceptCookie(true)
        // Every stored cookie is dropped before any page loads, so the form starts with none.
        CookieManager.getInstance().removeAllCookie()
        webView.webChromeClient = object : WebChromeClient() {

            // Returning true takes over the chooser, and the callback travels with the event;
            // under the WebView contract, the handler must call onReceiveValue, even with null, or
            // later file choosers will not open.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                val event = UiEvent.AttachFileClicked(
                        registryOwner = activity,
                        filePathCallback = filePathCallback
                )
                uiEvents.accept(event)
                return true
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // Bridge methods run off the main thread, so post moves the event onto the UI thread; a
        // close from the page emits CloseFormConfirmed directly and skips the dialog.
        webView.addJavascriptInterface(MessageFormInterface {
            webView.post { uiEvents.accept(UiEvent.CloseFormConfirmed) }
        }, "MessageForm")

        // The page reloads only when messageFormUrl or canLoadUrl changes; for example, a state
        // that only flips isLoading keeps the current page, and an empty URL or canLoadUrl of
        // false leaves the old page in place.
        states.distinctUntilChanged { a, b ->
                    a.messageFormUrl == b.messageFormUrl && a.canLoadUrl == b.canLoadUrl
                }
                .filter {
                    it.messageFormUrl.isNotEmpty() && it.canLoadUrl
                }
                .subscribe {
                    webView.loadUrl(it.messageFormUrl)
                }
                .addTo(disposeBag)

        // A false value hides the form (GONE), so it shows only after loading finishes and while
        // at least one email account exists.
        states.map { !it.isLoading && !it.emptyEmailAccounts }
                .distinctUntilChanged()
                .subscribe(webView.visibility())
                .addTo(disposeBag)
    }

    private var textEmptyAccounts: TextView by disposeBag.binding {

        it.clicks()
                .map { UiEvent.ConnectEmailAccountClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // This is the complement of the form's rule once loading is done; while loading, both are
        // hidden.
        states.map { !it.isLoading && it.emptyEmailAccounts }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    private var groupProgress: Group by disposeBag.binding {

        states.map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_message_web_form, container, false)
    }

    /**
     * Every widget is assigned before the configure calls; the root view anchors the snackbar and
     * its context builds the dialog.
     */
    override fun bindViews(rootView: View) {

        toolbar = rootView.findViewById(R.id.toolbar_messagewebform)
        messageForm = rootView.findViewById(R.id.webview_messagewebform)
        textEmptyAccounts = rootView.findViewById(R.id.textview_messagewebform_empty_accounts)
        groupProgress = rootView.findViewById(R.id.group_messagewebform_loading)

        val context = rootView.context
        configureNotifications(rootView)
        configureCloseForm(context)
    }

    override fun onResume(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Resumed)
    }

    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        uiEvents.accept(UiEvent.Paused)

        // Because the error stream is distinct, an unchanged error is not shown again after a
        // resume; only a new error value brings a snackbar back.
        notificationsError?.dismiss()
        notificationsError = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // The dialog is dismissed here so that none outlives the destroyed view.
        closeFormDialog?.dismiss()
        closeFormDialog = null
    }

    private fun configureNotifications(mainView: View) {
        states.distinctUntilChanged { old, new ->
                    old.error == new.error
                }
                .subscribe {

                    // A new error is shown, in place of any snackbar visible, only when the view
                    // is on screen. Any other change of error, including to null, dismisses the
                    // current one.
                    if (it.error != null && mainView.isShown) {
                        notificationsError?.dismiss()

                        val error = it.error
                        // Storage-permission errors and unknown throwables get fixed strings,
                        // while an AppError supplies its own message.
                        val messageError = when (error) {
                            is StoragePermissionRequiredError -> {
                                mainView.resources.getString(R.string.storage_permissions_required_error)
                            }
                            is AppError -> error.messageError
                            else -> mainView.resources.getString(R.string.something_went_wrong_error)
                        }

                        // An indefinite snackbar stays until the error changes, the view pauses,
                        // or a newer error replaces it.
                        notificationsError = Snackbar.make(mainView, messageError, Snackbar.LENGTH_INDEFINITE)
                        notificationsError?.show()
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
                .addTo(disposeBag)
    }

    private fun configureCloseForm(context: Context) {
        states
                .map { it.wantCloseForm }
                .distinctUntilChanged()
                .subscribe { show ->
                    if (show && closeFormDialog?.isShowing != true) {
                        closeFormDialog = AlertDialog.Builder(context)
                                .setTitle(R.string.close_message_form)
                                .setMessage(R.string.close_message_form_confirmation)
                                .setPositiveButton(R.string.yes) { _, _ -> uiEvents.accept(UiEvent.CloseFormConfirmed) }
                                .setNegativeButton(R.string.back) { _, _ -> uiEvents.accept(UiEvent.CloseFormCanceled) }
                                .setOnCancelListener { uiEvents.accept(UiEvent.CloseFormCanceled) }
                                .show()
                    } else {
                        closeFormDialog?.dismiss()
                        closeFormDialog = null
                    }
                }
                .addTo(disposeBag)
    }

    sealed class UiEvent {

        /**
         * The activity is passed as the registry owner so that a handler can launch a result
         * request for the picked files.
         */
        data class AttachFileClicked(val registryOwner: ActivityResultRegistryOwner,
                                     val filePathCallback: ValueCallback<Array<Uri>>?) : UiEvent()

        object BackClicked : UiEvent()

        object Resumed : UiEvent()

        object Paused : UiEvent()

        object CloseFormConfirmed : UiEvent()

        object CloseFormCanceled : UiEvent()

        object ConnectEmailAccountClicked : UiEvent()
    }

    /**
     * This is the full state rendered by the view; each widget reads only the fields it needs,
     * filtered through distinctUntilChanged.
     */
    data class ViewModel(

        val messageFormUrl: String,
        val emptyEmailAccounts: Boolean,
        val wantCloseForm: Boolean,

        val canLoadUrl: Boolean,
        val isLoading: Boolean,

        val error: Throwable?
    )

    // Exposed to the page's JavaScript as "MessageForm"
    class MessageFormInterface(private val closeListener: () -> Unit) {

        /**
         * Without this annotation, the page's JavaScript cannot call the method.
         */
        @JavascriptInterface
        fun close() {
            closeListener.invoke()
        }
    }
}

/**
 * A widget property whose block runs on each assignment; its subscriptions go to this bag.
 */
private inline fun <T : Any> CompositeDisposable.binding(crossinline onSet: T.(T) -> Unit) = didSet(onSet)
