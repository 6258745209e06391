/*
 * Renders a files screen from a stream of ViewModel states and turns toolbar, list and
 * bottom-sheet clicks into UiEvent values pushed into uiEvents. bindViews looks up each widget in
 * the inflated layout and subscribes it to states through distinctUntilChanged, so a widget reacts
 * only when its own part of the state changes. Two snackbars and an options bottom sheet are shown
 * or hidden by state flags, and cancelling the sheet is reported back as an event. Every
 * subscription is added to disposeBag.
 */
package com.prilelin.client.features.files

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import com.prilelin.client.common.platform.didSet as viewDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ContactFilesView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.FileMetadataEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * The activity serves twice: as the host of the support action bar and as the
 * ActivityResultRegistryOwner carried by UploadClicked. The fragmentManager hosts the options
 * bottom sheet.
 */
class FilesView(private val activity: AppCompatActivity, private val fragmentManager: FragmentManager) :
    MviCoreView<FilesView.UiEvent, FilesView.ViewModel>(), HasMenu {

    private var toolbar: Toolbar by viewDelegate()

    private var listFiles: RecyclerView by viewDelegate()
    private var textEmptyList: View by viewDelegate()
    private var viewProgress: View by viewDelegate()

    /**
     * Holds the error snackbar currently on screen so it can be dismissed when replaced, when the
     * error clears or on pause. Null means none is shown.
     */
    private var notificationsError: Snackbar? = null
    /**
     * Holds the loading snackbar so a second one is not stacked while it is visible.
     */
    private var notificationsLoadingFile: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_files, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_files).apply {
            activity.setSupportActionBar(this)
            navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            // Any item id other than the upload item throws inside map. retry resubscribes to
            // itemClicks before the error reaches uiEvents, so later upload clicks still arrive.
            itemClicks()
                .map {
                    when (it.itemId) {
                        R.id.menuitem_upload -> UiEvent.UploadClicked(activity)
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

        listFiles = rootView.findViewById<RecyclerView>(R.id.recyclerview_files).apply {
            // Existing decorations are cleared first so that, if bindViews runs again on the same
            // list, only one ListPaddingDecoration applies.
            removeItemDecorations()
            addItemDecoration(ListPaddingDecoration())

            // With no item animator, replacing the adapter items redraws without change
            // animations.
            itemAnimator = null

            adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<FilesItem, HeterogeneousAdapter.Item>(R.layout.item_contact_files) {
                        // The ContactFilesView is looked up once per view holder, while bind runs
                        // for each item. The lambda given to setFiles sends FileClicked with the
                        // file it receives.
                        val viewFiles = findViewById<ContactFilesView>(R.id.contactfilesview_files)
                        bind {
                            viewFiles.setFiles(item.files) {
                                uiEvents.accept(UiEvent.FileClicked(it))
                            }
                        }
                    })
            }

            // The adapter list is replaced only when equalTo reports different items. Loading,
            // menu or error changes therefore leave the list untouched.
            states
                .distinctUntilChanged { old, new -> old.items equalTo new.items }
                .subscribe { state ->
                    (adapter as HeterogeneousAdapter).items = state.items
                }
                .addTo(disposeBag)
        }

        textEmptyList = rootView.findViewById<View>(R.id.textview_files_empty_list).apply {
            // Example: isEmpty=true and isLoading=true map to false, so the text stays hidden
            // while the progress view shows. When loading ends, it maps to true and the text
            // appears. visibility() turns false into a hidden view.
            states
                .map { model -> model.isEmpty && !model.isLoading }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
        }

        viewProgress = rootView.findViewById<View>(R.id.view_files_loading).apply {
            states
                .map { model -> model.isLoading }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
        }

        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_upload_file, menu)
    }

    /**
     * Only the error snackbar is dropped here. Because the error stream is filtered by
     * distinctUntilChanged, the same error is not shown again after resume until the error value
     * changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // The snackbar is created only while the view is on screen; a new non-null error that
        // arrives while one is displayed replaces it. Any other change of error goes to the else
        // branch, which dismisses the current snackbar.
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    notificationsError?.dismiss()
                    // The two specific error types are checked first. Then any AppError supplies
                    // its own messageError, and any other Throwable falls back to a generic
                    // string. LENGTH_INDEFINITE keeps the snackbar up until this class dismisses
                    // it.
                    notificationsError =
                        Snackbar.make(
                            view,
                            when (model.error) {
                                is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                                is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                                is AppError -> model.error.messageError
                                else -> view.resources.getString(R.string.something_went_wrong_error)
                            },
                            Snackbar.LENGTH_INDEFINITE
                        ).apply {
                            show()
                        }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)

        // Example: if the flag turns true while the view is not shown, the else branch runs and
        // nothing appears. A snackbar shows only after the flag goes false and then true again
        // while on screen. The isShown check on the existing snackbar prevents a duplicate.
        states
            .distinctUntilChanged { old, new -> old.loadingFileMessageVisible == new.loadingFileMessageVisible }
            .subscribe { model ->
                if (model.loadingFileMessageVisible && view.isShown && notificationsLoadingFile?.isShown != true) {
                    notificationsLoadingFile =
                        Snackbar.make(view, view.resources.getString(R.string.downloading), Snackbar.LENGTH_INDEFINITE).apply {
                            show()
                        }
                } else {
                    notificationsLoadingFile?.dismiss()
                    notificationsLoadingFile = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureOptionsMenu(context: Context) {
        // One sheet instance is created per bindViews and reused for every show and dismiss below.
        val bottomDialogFragment = ListBottomDialogFragment()

        bottomDialogFragment.setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
            acceptItems(listOf(
                OptionsMenuItem(
                    menuId = ID_MENU_ITEM_EDIT,
                    text = context.resources.getString(R.string.edit)
                ),
                OptionsMenuItem(
                    menuId = ID_MENU_ITEM_DOWNLOAD,
                    text = context.resources.getString(R.string.download)
                ),
                OptionsMenuItem(
                    menuId = ID_MENU_ITEM_DELETE,
                    text = context.resources.getString(R.string.delete),
                    textColor = R.color.cpv_text_error
                )
            ))

            setItemClickListener {
                // The menuId strings from the companion object map one to one onto the three item
                // events.
                uiEvents.accept(when (it.menuId) {
                    ID_MENU_ITEM_EDIT -> UiEvent.EditClicked
                    ID_MENU_ITEM_DOWNLOAD -> UiEvent.DownloadClicked
                    ID_MENU_ITEM_DELETE -> UiEvent.DeleteClicked
                    else -> throw IllegalArgumentException()
                })
            }
        })

        bottomDialogFragment.addItemDecoration(
            CommonListPaddingDecoration(16, 0)
        )

        // The isVisible checks skip show when the sheet is already up and dismiss when it is not.
        states.map { it.optionsMenuVisible }.distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !bottomDialogFragment.isVisible) {
                    bottomDialogFragment.show(fragmentManager, TAG_OPTIONS_MENU)
                } else if (!visible && bottomDialogFragment.isVisible) {
                    bottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // A cancel is sent as an event because the sheet closes without a state change. If
        // optionsMenuVisible stayed true, a later true would be filtered by distinctUntilChanged
        // and the sheet would not reopen.
        bottomDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }
    }

    /**
     * Each field feeds one subscription in bindViews. items, isEmpty and isLoading drive the list
     * and its two placeholders, while the other three drive the snackbars and the sheet.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val loadingFileMessageVisible: Boolean,
        val optionsMenuVisible: Boolean,
        val isLoading: Boolean,
        val isEmpty: Boolean,
        val error: Throwable?
    )

    sealed class UiEvent {
        object BackClicked : UiEvent()
        /**
         * Carries the activity so the handler can launch a result request, such as picking a file
         * to upload.
         */
        class UploadClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
        class FileClicked(val file: FileMetadataEntity) : UiEvent()
        class OptionsMenuClicked(val fileId: String): UiEvent()
        object OptionsMenuCanceled: UiEvent()
        object DownloadClicked: UiEvent()
        object DeleteClicked: UiEvent()
        object EditClicked: UiEvent()
    }

    /**
     * Wraps a whole list of files into a single adapter item, drawn by one ContactFilesView.
     */
    class FilesItem(val files: List<FileMetadataEntity>) : HeterogeneousAdapter.Item

    class ListPaddingDecoration :
        PaddingItemDecoration(leftPadding = 4, topPadding = 4, rightPadding = 4, bottomPadding = 4) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Only the first adapter position drops its top inset. Example: position 0 gets top 0
            // and 4 on the other sides, while position 3 gets 4 on all sides, so adjacent items
            // sit 8 apart (bottom 4 plus top 4). Each value is converted with dip before being
            // set.
            val firstInListPosition = parent.getChildAdapterPosition(view) == 0

            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (firstInListPosition) 0 else topPadding)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(bottomPadding)
        }
    }

    /**
     * The tag names the sheet inside fragmentManager. The string ids tie each OptionsMenuItem to
     * its event in the click listener.
     */
    private companion object {
        const val TAG_OPTIONS_MENU = "tag:options_menu"
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_DOWNLOAD = "id:menu_item_download"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
    }

}
