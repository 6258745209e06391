/*
 * Renders the deal data fields screen and turns user input into UI events for an MVI loop: the
 * view subscribes to the shared `states` stream and pushes events into `uiEvents`. Binding views
 * assigns delegated properties whose setters start the matching state subscriptions, so every
 * subscription begins in `bindViews`. Two bottom sheet dialogs, one for a field's value and one
 * for a user, open and close by following visibility flags in the state. Their cancel listeners
 * send events back so the state stays in step. All subscriptions are added to `disposeBag`, and an
 * error snackbar is tracked so it can be dismissed on pause.
 */
package com.prilelin.client.features.dealdatafields

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.platform.ui.NewDealDataFieldsView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError

import io.reactivex.rxkotlin.addTo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.collections.equalTo
import com.prilelin.client.domain.entities.name

internal class DealDataFieldsView(private val activity: AppCompatActivity, private val fragmentManager: FragmentManager) :
    MviCoreView<DealDataFieldsView.UiEvent, DealDataFieldsView.ViewModel>(),
    HasMenu {
    /**
     * Fragment tags used when the two bottom sheets are shown through the fragment manager.
     */
    companion object {
        private const val TAG_FIELD_VALUES = "tag:field_values"
        private const val TAG_USERS = "tag:users"
    }

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object EditClicked : UiEvent()
        class ShowFieldValuesClicked(val fieldId: String) : UiEvent()
        object HideFieldValuesClicked : UiEvent()
        class FieldValueChanged(val value: String) : UiEvent()
        class UserFieldValueChanged(val value: String?) : UiEvent()
        class ChooseUserClicked(val fieldId: String) : UiEvent()
        object ChooseUserCanceled : UiEvent()
        class TextFieldChanged(val fieldId: String, val value: String) : UiEvent()
        class EmailClicked(val email: String) : UiEvent()
    }

    /**
     * State rendered by the view. `fieldValues` feeds the value picker, and the two visibility
     * flags drive the bottom sheets.
     */
    data class ViewModel(
        val users: List<UserEntity>,
        val fields: List<NewDealPipelineFieldEntity>,
        val fieldValues: List<String>,
        val fieldValuesVisible: Boolean,
        val usersVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * The snackbar on screen, if any, kept so a new error can replace it and onPause can dismiss
     * it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Each assignment makes the toolbar the action bar and subscribes to its clicks. An unknown
     * menu item id throws, and `retry` resubscribes, so that item is dropped and later clicks
     * still reach `uiEvents`.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents).addTo(disposeBag)
        it.itemClicks()
            .map { item ->
                when (item.itemId) {
                    R.id.menuitem_edit -> UiEvent.EditClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * Re-renders the whole field list on every emitted state, with no deduplication, and passes
     * callbacks that turn row input into events.
     */
    private var listFields: NewDealDataFieldsView by didSet {
        states.subscribe { state ->
            it.setDataFields(
                state.fields, state.users,
                { id, value -> uiEvents.accept(UiEvent.TextFieldChanged(id, value)) },
                { id -> uiEvents.accept(UiEvent.ShowFieldValuesClicked(id)) },
                { id -> uiEvents.accept(UiEvent.ChooseUserClicked(id)) },
                { email -> uiEvents.accept(UiEvent.EmailClicked(email)) }
            )
        }.addTo(disposeBag)
    }
    /**
     * Toggles the loading group only when `isLoading` actually changes.
     */
    private var groupProgress: Group by didSet {
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility()).addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_deal_data_fields, container, false)

    /**
     * The assignments run the `didSet` blocks, so these subscriptions start here. Calling this
     * twice would subscribe a second time.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_dealdatafields)
        listFields = rootView.findViewById(R.id.dealdatafieldsview_dealdatafields)
        groupProgress = rootView.findViewById(R.id.group_dealdatafields_loading)

        configureNotifications(rootView)
        configureFieldValuesDialog(rootView.context)
        configureUsersDialog()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_deal_data_fields, menu)
    }

    /**
     * Dismisses the error snackbar when the screen pauses. The next distinct error can show a new
     * one.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Reacts only when the error differs by equality from the previous state's, so an unchanged
     * error is not shown again.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { previousState, state ->
                previousState.error == state.error
            }
            .subscribe {
                // A snackbar is shown only for errors other than DataLoadingError, while the view
                // is on screen; it replaces one already showing. Every other case falls through
                // and dismisses the current one.
                it.error
                    .takeIf { error -> error !is DataLoadingError }
                    ?.takeIf { _ -> view.isShown }?.let { error ->
                        notificationsError?.dismiss()
                        // `AppError` carries its own message, and any other throwable gets the
                        // generic text.
                        val message =
                            if (error is AppError) error.messageError else view.resources.getString(R.string.something_went_wrong_error)
                        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                        snackbar.show()
                        notificationsError = snackbar
                        // Returning here skips the dismissal below, so the new snackbar stays up.
                        return@subscribe
                    }

                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    /**
     * Builds a new adapter each time the value list changes. A blank-valued "not selected" row
     * always comes first. For example, ["red","blue"] gives rows ("", not selected),
     * ("red","Red"), ("blue","Blue").
     */
    private fun configureFieldValuesDialog(context: Context) {
        val listFieldValues = ListBottomDialogFragment()
        listFieldValues.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states.map { it.fieldValues }
            .distinctUntilChanged()
            .subscribe { fieldValues ->
                SimpleTextAdapter<FieldValueItem>().also { adapter ->
                    adapter.acceptItems(
                        listOf(FieldValueItem("", context.getString(R.string.not_selected))) +
                            fieldValues.map { FieldValueItem(it, it.capitalize()) }
                    )
                    adapter.setItemClickListener { item ->
                        uiEvents.accept(UiEvent.FieldValueChanged(item.value))
                    }
                    listFieldValues.setAdapter(adapter)
                }
            }
            .addTo(disposeBag)
        states.map { it.fieldValuesVisible }
            .distinctUntilChanged()
            .subscribe {
                // Checking `isVisible` avoids showing the sheet twice or dismissing one that is
                // not shown.
                if (it && !listFieldValues.isVisible) {
                    listFieldValues.show(fragmentManager, TAG_FIELD_VALUES)
                } else if (!it && listFieldValues.isVisible) {
                    listFieldValues.dismiss()
                }
            }
            .addTo(disposeBag)
        // A user cancelling the sheet sends an event so the state's visibility flag is cleared
        // too.
        listFieldValues.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldValuesClicked)
        }
    }

    /**
     * Unlike the field-values sheet, the adapter is created once, and only its items are replaced
     * when `equalTo` reports the user lists differ.
     */
    private fun configureUsersDialog() {
        val listFieldValues = ListBottomDialogFragment()
        listFieldValues.addItemDecoration(CommonListPaddingDecoration(16, 0))

        HeterogeneousAdapter().also { adapter ->
            adapter.addDelegate(userItemDelegate {
                // The selected item may be null, and its user id is then sent as a null value.
                uiEvents.accept(UiEvent.UserFieldValueChanged(it?.userId))
            })
            states.distinctUntilChanged { state, state1 ->
                state.users.equalTo(state1.users)
            }
                .subscribe { state ->
                    val items = state.users.map { UserItem(it) }
                    adapter.accept(items)
                }
                .addTo(disposeBag)
            listFieldValues.setAdapter(adapter)
        }

        states.map { it.usersVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !listFieldValues.isVisible) {
                    listFieldValues.show(fragmentManager, TAG_USERS)
                } else if (!it && listFieldValues.isVisible) {
                    listFieldValues.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling the user sheet sends an event so `usersVisible` can be reset in the state.
        listFieldValues.setCancelListener {
            uiEvents.accept(UiEvent.ChooseUserCanceled)
        }
    }
}

// Non-null delegate that runs the given block every time a value is assigned.
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value: T? = null

        // Reading before the first assignment throws, so the delegated view properties must be set
        // in `bindViews` before use.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before `onSet` runs, so the block can read the property.
            this.value = value
            onSet(value)
        }
    }
