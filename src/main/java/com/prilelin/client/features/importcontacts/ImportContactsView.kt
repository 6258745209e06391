/*
 * Renders the import-contacts settings form and a phone-group picker dialog from a stream of
 * ViewModel states, and turns user actions into UiEvents. bindViews looks up the toolbar, list and
 * loading group, and each didSet block wires the assigned view into states or uiEvents. Every
 * subscription goes into disposeBag. States drive the row texts, the switch, the progress group,
 * an error snackbar and the dialog's visibility and items. The dialog reports taps and cancels
 * back through uiEvents.
 */
package com.prilelin.client.features.importcontacts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsSwitchItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.GroupNotSelectedError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo

/**
 * The activity is used only inside the toolbar's didSet block. The fragmentManager is kept to show
 * the picker dialog.
 */
class ImportContactsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<ImportContactsView.UiEvent, ImportContactsView.ViewModel>() {

    //region === Views ===

    private var notificationsError: Snackbar? = null

    /**
     * Inflates without attaching, leaving attachment to the container's owner.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_import_contacts, container, false)

    /**
     * The three view assignments run their didSet wiring before the snackbar and dialog
     * subscriptions are set up.
     */
    override fun bindViews(view: View) {
        toolbar = view.findViewById(R.id.toolbar_importcontacts)
        formView = view.findViewById(R.id.recyclerview_importcontacts_form)
        groupProgress = view.findViewById(R.id.group_importcontacts_loading)

        configureNotifications(view)
        configurePhoneGroupsDialog(view.context)
    }

    /**
     * An indefinite snackbar would otherwise stay up; after a pause, only the next change of error
     * shows it again.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Registers the toolbar as the action bar and maps its navigation clicks to BackClicked.
     */
    private var toolbar: Toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var formView: RecyclerView by didSet<RecyclerView> {
        // Clearing decorations first stops dividers from stacking if the list is assigned again.
        it.removeItemDecorations()
        it.itemAnimator = null
        it.addItemDecoration(SettingsLineDividerItemDecoration())
        val adapter = FormAdapter().also { it.addTo(disposeBag) }
        adapter.addDelegate(SettingsEmptyItemDelegate())
        adapter.addDelegate(configureContactGroupsItem(SettingsTextItemDelegate(it.context.getString(R.string.contact_groups))))
        adapter.addDelegate(configureContactTagsItem(SettingsTextItemDelegate(it.context.getString(R.string.contact_tags))))
        adapter.addDelegate(configureSyncPeriodicallyItem(SettingsSwitchItemDelegate(it.context.getString(R.string.sync_periodically))))
        adapter.addDelegate(configureSyncNowItem(SettingsTextItemDelegate(it.context.getString(R.string.sync_now))))
        adapter.addDelegate(SettingsEmptyItemDelegate())
        it.adapter = adapter
    }

    /**
     * Binds isLoading to the group's visibility through RxBinding, which by default shows it when
     * true and hides it with GONE when false.
     */
    private var groupProgress: Group by didSet<Group> {
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    private fun configureContactGroupsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate = item.apply {
        clicks.map { UiEvent.ContactGroupsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Joins the selected group names, e.g. "Work" and "Family" give "Work, Family"; an empty
        // selection gives "".
        states.map { vm -> vm.selectedGroups.joinToString(", ") { it.name } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureContactTagsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate = item.apply {
        clicks.map { UiEvent.ContactTagsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // A tag with a null tagName contributes an empty segment, e.g. tags "a" and null give "a,
        // ".
        states.map { vm -> vm.selectedTags.joinToString(", ") { it.tagName ?: "" } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureSyncPeriodicallyItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate = item.apply {
        // Each distinct switch value is paired with the latest state. It becomes
        // SyncPeriodicallyChanged only when it differs from syncPeriodically, e.g. state false and
        // switch true emits SyncPeriodicallyChanged(true), while a switch value equal to the state
        // is dropped.
        values.distinctUntilChanged()
            .withLatestFrom(states)
            .filter { it.first != it.second.syncPeriodically }
            .map { UiEvent.SyncPeriodicallyChanged(it.first) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Pushes the state's flag into the switch so it follows the model.
        states.map { it.syncPeriodically }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureSyncNowItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate = item.apply {
        clicks.map { UiEvent.SyncNowClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The status string is shown as the Sync now row's value.
        states.map { it.status }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureNotifications(view: View) {
        // Reacts only when error changes by equals; Throwable does not override equals, so a new
        // instance counts as a change even with the same message.
        states.distinctUntilChanged { previous, new -> previous.error == new.error }
            .subscribe {

                // A new error shows a snackbar only while the view is on screen, in place of one
                // already showing. In every other case, including a null error, the current
                // snackbar is dismissed.
                if (it.error != null && view.isShown) {
                    // An AppError supplies its own message, GroupNotSelectedError maps to a fixed
                    // string, and any other error uses a generic string.
                    val message = when (it.error) {
                        is AppError -> it.error.messageError
                        is GroupNotSelectedError -> view.resources.getString(R.string.please_provide_one_selected_group_error)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }

                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE keeps the snackbar until it is dismissed here or in
                    // onPause.
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).also {
                        it.show()
                    }
                    return@subscribe
                }

                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    private fun configurePhoneGroupsDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setAdapter(HeterogeneousAdapter().apply {
            // Each PhoneGroupItem row shows the group name with a checkbox icon at its start.
            addDelegate(adapterDelegate<PhoneGroupItem, HeterogeneousAdapter.Item>(R.layout.item_phone_group) {
                itemView.setOnClickListener {
                    // Sends the item's current selected flag, not its toggled value, e.g. tapping
                    // a checked group sends selected = true.
                    uiEvents.accept(UiEvent.ContactGroupSelected(item.group, item.selected))
                }

                val textGroupName = findViewById<TextView>(R.id.textview_itemphonegroup_name)

                bind {
                    textGroupName.text = item.group.name
                    textGroupName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            context,
                            if (item.selected) R.drawable.ic_checkbox_checked_borderless
                            else R.drawable.ic_checkbox_unchecked_borderless
                        ),
                        null, null, null
                    )
                }
            })
        }.apply {
            // Hands the group items to the adapter only when equalTo reports the list differs from
            // the previous state's.
            states.distinctUntilChanged { previous, new -> previous.groupItems equalTo new.groupItems }
                .subscribe {
                    accept(it.groupItems)
                }
                .addTo(disposeBag)
        })

        states
            .map { it.groupsVisible }
            .distinctUntilChanged()
            .subscribe {
                // Both visibility checks keep the dialog from being shown twice or dismissed when
                // it is not showing.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_PHONE_GROUPS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // A user cancel reports ContactGroupsHidden so the state can clear groupsVisible. If it
        // stayed true, distinctUntilChanged would drop the next true and the dialog would not
        // reopen.
        dialog.cancelListener = { uiEvents.accept(UiEvent.ContactGroupsHidden) }

    }

    //endregion

    private companion object {
        /**
         * Fragment tag under which the picker dialog is added.
         */
        const val TAG_PHONE_GROUPS = "tag:phone_groups"
    }

    //region === Contract ===
    data class ViewModel(
        val selectedGroups: List<PhoneGroupEntity>,
        val groupItems: List<HeterogeneousAdapter.Item>,
        val selectedTags: List<TagEntity>,
        val status: String,
        val syncPeriodically: Boolean,
        val groupsVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Row model for the picker; selected picks the checked or unchecked icon and is echoed back in
     * ContactGroupSelected.
     */
    class PhoneGroupItem(val group: PhoneGroupEntity, val selected: Boolean) : HeterogeneousAdapter.Item

    /**
     * Every user action this view can emit into uiEvents.
     */
    sealed class UiEvent {
        /**
         * Carries the tapped group and its selection flag at tap time.
         */
        class ContactGroupSelected(val group: PhoneGroupEntity, val selected: Boolean) :
            UiEvent()

        class SyncPeriodicallyChanged(val value: Boolean) : UiEvent()
        object BackClicked : UiEvent()
        object ContactGroupsClicked : UiEvent()
        object ContactGroupsHidden : UiEvent()
        object ContactTagsClicked : UiEvent()
        object SyncNowClicked : UiEvent()
    }
    //endregion
}
