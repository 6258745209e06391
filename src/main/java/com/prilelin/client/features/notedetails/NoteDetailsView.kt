/*
 * Renders a read-only note details screen and turns user input into UiEvent values. Inflating the
 * layout comes first, and bindViews then hands each child view to a didSet setup block. Each block
 * subscribes to the shared states stream and keeps its subscription in disposeBag. The noteType
 * given at construction fixes whether the contacts list and icon show, while an options bottom
 * sheet and an error snackbar are shown and hidden from state fields. onPause dismisses any
 * snackbar that is still showing.
 */
package com.prilelin.client.features.notedetails

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import jp.wasabeef.richeditor.RichEditor
import kotlinx.collections.equalTo

/**
 * The noteType never changes after construction, so it sets contact visibility once rather than
 * through states.
 */
class NoteDetailsView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val noteType: NoteType
) : MviCoreView<NoteDetailsView.UiEvent, NoteDetailsView.ViewModel>(), HasMenu {

    /**
     * The snackbar is held so a newer error can replace it and so onPause can dismiss it; it is
     * null whenever no snackbar is showing.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Back clicks map to BackClicked; setting the toolbar as the support action bar lets the
     * activity's menu callbacks reach it.
     */
    private var toolbar by didSet<Toolbar> {
            activity.setSupportActionBar(it)
            it.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            // Unknown menu items throw; retry keeps the click stream alive
            it.itemClicks()
                .map {
                    when (it.itemId) {
                        R.id.menuitem_more_options -> UiEvent.OptionsMenuClicked
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * The editor only displays HTML: the transparent background lets the layout show through, and
     * disabled input keeps the user from editing it.
     */
    private var viewDescription by didSet<RichEditor> { richEditor ->
            richEditor.setBackgroundColor(Color.TRANSPARENT)
            richEditor.setInputEnabled(false)

            // Filtering on the description alone means a change to another field, such as
            // isLoading, does not reload the same HTML into the editor.
            states
                .map { it.description }
                .distinctUntilChanged()
                .subscribe(richEditor::setHtml)
                .addTo(disposeBag)
        }

    /**
     * Visibility comes only from noteType, so for any other note type the list stays gone even
     * when the state has contacts.
     */
    private var listContacts by didSet<RecyclerView> { rvFiles ->
            rvFiles.visibility = if (noteType == NoteType.Contact) View.VISIBLE else View.GONE
            // Existing decorations are removed first so that binding again does not add the 8-unit
            // vertical padding twice.
            rvFiles.removeItemDecorations()
            rvFiles.addItemDecoration(
                CommonListPaddingDecoration(horizontal = 0, vertical = 8)
            )
            rvFiles.adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<ContactItem, HeterogeneousAdapter.Item>(R.layout.item_activity_contact) {
                        // The listener is set once per view holder but reads item at click time,
                        // so it reports the contact bound now.
                        itemView.setOnClickListener {
                            uiEvents.accept(UiEvent.ShowContactClicked(item.contactId))
                        }
                        val imageAvatar: AvatarView =
                            findViewById(R.id.imageview_itemactivitycontact_avatar)
                        val textName: TextView =
                            findViewById<TextView>(R.id.textview_itemactivitycontact_name)
                        // The bind block runs on each rebind; a null name becomes an empty string
                        // for the avatar, while the text view gets the null as it is.
                        bind {
                            imageAvatar.setAvatar(
                                avatarUrl = item.avatarUrl,
                                name = item.name.orEmpty(),
                                cornerRadius = AVATAR_CORNER_RADIUS
                            )
                            textName.text = item.name
                        }
                    }
                )

                // Only a change in relatedContacts, as judged by equalTo, passes this filter, so
                // loading or menu changes do not reset the adapter's items.
                states
                    .distinctUntilChanged { state, newState -> state.relatedContacts.equalTo(newState.relatedContacts) }
                    .subscribe {
                        // Each contact's id becomes contactId through let, so a contact whose id
                        // is null does not produce a ContactItem.
                        setItems(
                            it.relatedContacts.map { contact ->
                                contact.id?.let {
                                    ContactItem(
                                        contactId = it,
                                        name = contact.name,
                                        avatarUrl = contact.avatarUrl
                                    )
                                }
                            }
                        )
                    }
                    .addTo(disposeBag)
            }
        }

    /**
     * Follows the same noteType rule as the contacts list, so the icon and the list are shown or
     * hidden together.
     */
    private var iconContacts by didSet<View> {
            it.visibility = if (noteType == NoteType.Contact) View.VISIBLE else View.GONE
        }

    /**
     * Example: isLoading true with isLoadingError true hides the text, and once loading becomes
     * false the text shows.
     */
    private var textErrorLoading by didSet<TextView> {
            states
                .map {
                    !it.isLoading && it.isLoadingError
                }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
        }

    /**
     * The progress group is visible exactly while isLoading is true.
     */
    private var groupProgress by didSet<Group> {
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
        }

    override fun createView(
        layoutInflater: LayoutInflater,
        parentViewGroup: ViewGroup?
    ): View {
        // attachToRoot is false, so the parent supplies only layout parameters and the caller
        // attaches the returned view.
        return layoutInflater.inflate(
            R.layout.fragment_note_details,
            parentViewGroup,
            false
        )
    }

    /**
     * Each assignment triggers that view's setup and subscriptions, so calling this again would
     * add another set of subscriptions to disposeBag.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_notedetails)
        viewDescription = rootView.findViewById<RichEditor>(R.id.richeditor_notedetails_description)
        listContacts = rootView.findViewById<RecyclerView>(R.id.recyclerview_notedetails_contacts)
        iconContacts = rootView.findViewById<View>(R.id.imageview_notedetails_contacts_icon)
        textErrorLoading = rootView.findViewById<TextView>(R.id.textview_notedetails_error_loading)
        groupProgress = rootView.findViewById<Group>(R.id.group_notedetails_loading)

        // Both helpers subscribe to states as well, and the options menu also needs a Context to
        // read its strings.
        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the menu that holds menuitem_more_options, the only item id the toolbar click
        // mapping accepts.
        inflater.inflate(R.menu.menu_activity_details, menu)
    }

    override fun onPause(owner: LifecycleOwner) {
        // The snackbar is LENGTH_INDEFINITE and would stay on screen otherwise; clearing the field
        // lets a later error create a new one.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(parentView: View) {
        // Only a change in error passes, compared with ==, so repeated states with the same error
        // do not show the same snackbar again.
        states
            .distinctUntilChanged { state, newState ->
                state.error == newState.error
            }
            .subscribe {
                // A snackbar appears only for a non-null error that is not a DataLoadingError, and
                // only while the root view is on screen; it replaces an earlier one still showing.
                // Any other state dismisses the current snackbar and clears the reference.
                notificationsError = if (it.error != null && it.error !is DataLoadingError && parentView.isShown) {
                    notificationsError?.dismiss()
                    Snackbar.make(
                        parentView,
                        if (it.error is AppError)
                            it.error.messageError
                        else
                            parentView.resources.getString(R.string.something_went_wrong_error),
                        Snackbar.LENGTH_INDEFINITE
                    ).apply {
                        show()
                    }
                } else {
                    notificationsError?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureOptionsMenu(context: Context) {
        // A new dialog fragment and adapter are made each time bindViews runs, and the
        // subscription below owns them.
        val bottomDialogFragment = ListBottomDialogFragment()

        val itemsAdapter = IconedTextAdapter<OptionsMenuItem>()
        itemsAdapter.acceptItems(
            listOf(
                OptionsMenuItem(
                    menuId = ID_MENU_ITEM_EDIT,
                    text = context.resources.getString(R.string.edit)
                ),
                OptionsMenuItem(
                    menuId = ID_MENU_ITEM_DELETE,
                    text = context.resources.getString(R.string.delete),
                    textColor = R.color.cpv_text_error
                )
            )
        )
        // Only the two ids set above can come from this adapter; any other id throws
        // IllegalArgumentException.
        itemsAdapter.setItemClickListener {
            uiEvents.accept(
                when (it.menuId) {
                    ID_MENU_ITEM_EDIT -> UiEvent.EditClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                    else -> throw IllegalArgumentException()
                }
            )
        }
        bottomDialogFragment.setAdapter(itemsAdapter)
        bottomDialogFragment.addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))

        states
            .map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks keep the sheet from being shown or dismissed twice. For
                // example, a true value while the sheet is already visible does nothing.
                if (it && !bottomDialogFragment.isVisible) {
                    bottomDialogFragment.show(fragmentManager, TAG_OPTIONS_MENU)
                } else if (!it && bottomDialogFragment.isVisible) {
                    bottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)
        // A cancel by the user is sent as OptionsMenuCanceled, which leaves the state free to set
        // optionsMenuVisible back to false.
        bottomDialogFragment.setCancelListener { uiEvents.accept(UiEvent.OptionsMenuCanceled) }
    }

    /**
     * Events the view sends through uiEvents, from toolbar, options sheet and contact row clicks.
     */
    sealed class UiEvent {

        object OptionsMenuClicked : UiEvent()

        object OptionsMenuCanceled : UiEvent()

        object EditClicked : UiEvent()

        object DeleteClicked : UiEvent()

        object BackClicked : UiEvent()

        /**
         * Carries the id of the contact row that was tapped, which is never null because only
         * contacts with an id become rows.
         */
        class ShowContactClicked(
            val contactId: String
        ) : UiEvent()
    }

    /**
     * The state the view renders; each field drives its own subscription above, and each
     * subscription filters its repeats with distinctUntilChanged.
     */
    data class ViewModel(
        val description: String,
        val relatedContacts: List<RelatedContactEntity>,
        val optionsMenuVisible: Boolean,
        val isLoading: Boolean,
        val isLoadingError: Boolean,
        val error: Throwable?
    )

    /**
     * List row for one related contact; contactId is not nullable, unlike the entity's id.
     */
    class ContactItem(
        val contactId: String,
        val name: String?,
        val avatarUrl: String?
    ) : HeterogeneousAdapter.Item

    private companion object {

        /**
         * Tag used when showing the options bottom sheet through fragmentManager.
         */
        private const val TAG_OPTIONS_MENU =
            "tag:activity_options_menu"

        /**
         * Menu ids are matched by string equality in the adapter's click listener.
         */
        private const val ID_MENU_ITEM_EDIT =
            "id:menu_item_edit"
        private const val ID_MENU_ITEM_DELETE =
            "id:menu_item_delete"

        /**
         * Corner radius passed to setAvatar for each contact row.
         */
        private const val AVATAR_CORNER_RADIUS =
            8
    }
}
