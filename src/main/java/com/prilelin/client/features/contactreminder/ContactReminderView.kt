/*
 * Drives the contact reminder period screen by turning toolbar clicks and edits to the period
 * field into UiEvents on uiEvents, and by showing or hiding a validation snackbar from the states
 * stream. Assigning the toolbar and edit text fields in bindViews triggers their delegate hooks,
 * which set up the subscriptions. Every subscription is added to disposeBag. onPause hides the
 * keyboard and drops any snackbar that is showing.
 */
package com.prilelin.client.features.contactreminder

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.showSoftKeyboard
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ContactReminderView(
    private val activity: AppCompatActivity
) : MviCoreView<ContactReminderView.UiEvent, ContactReminderView.ViewModel>(), HasMenu {

    data class ViewModel(
        val period: String,
        val validationErrorVisible: Boolean
    )

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        class PeriodChanged(val period: String) : UiEvent()
    }

    /**
     * Each assignment makes the toolbar the activity's support action bar and maps navigation
     * clicks to BackClicked and the save item to SaveClicked. Any other item id throws, and
     * retry() resubscribes so the error does not end the stream.
     */
    private var toolbar by shouldBeInitialized<Toolbar> {
        val toolbar = this
        this@ContactReminderView.activity.setSupportActionBar(toolbar)
        toolbar.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        toolbar.itemClicks()
            .map { item ->
                when (item.itemId) {
                    R.id.menuitem_save -> UiEvent.SaveClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Each assignment focuses the field and opens the keyboard. Text is debounced by INPUT_DELAY,
     * then moved back to the main thread, because debounce emits on another scheduler. Text equal
     * to the latest state's period is dropped, so if typing "14" matches a state period of "14",
     * no event is sent. withLatestFrom emits nothing until states has emitted at least once.
     */
    private var editPeriod by shouldBeInitialized<EditText> {
        val editText = this
        editText.requestFocus()
        editText.showSoftKeyboard()
        editText.textChanges()
            .debounce(INPUT_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (text, model) -> text != model.period }
            .map { (text, _) -> UiEvent.PeriodChanged(text) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contact_reminder, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contactreminder)

        editPeriod = rootView.findViewById(R.id.edittext_contactreminder_period)

        // Runs after the views are bound and needs the root view as the snackbar anchor.
        configureNotifications(rootView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // The save item comes from a shared menu, so its title is replaced here.
        menu.findItem(R.id.menuitem_save).title = activity.getString(R.string.set)
    }

    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    private var notificationsError: Snackbar? = null
    private fun configureNotifications(view: View) {
        // Only changes of validationErrorVisible pass through, so edits to the period alone never
        // re-show or dismiss the snackbar.
        states.distinctUntilChanged { m1, m2 -> m1.validationErrorVisible == m2.validationErrorVisible }
            .subscribe { model ->
                if (model.validationErrorVisible && view.isShown
                    && notificationsError?.isShown != true
                ) {
                    notificationsError = Snackbar.make(
                        view,
                        view.resources.getString(R.string.validation_error),
                        Snackbar.LENGTH_INDEFINITE
                    )
                    notificationsError?.show()
                    // Returning here skips the dismissal below, which would otherwise close the
                    // snackbar just shown.
                    return@subscribe
                }

                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    private companion object {
        /**
         * Debounce delay in milliseconds for period input.
         */
        const val INPUT_DELAY = 300L
    }
}

// Delegate that fails on read before the first assignment and runs onSet on every assigned value.
private inline fun <T : Any> shouldBeInitialized(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Stays null until the first set, so a read before then throws.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Stored before onSet runs, so the hook can read the property through the getter.
            this.value = value
            value.onSet()
        }
    }
