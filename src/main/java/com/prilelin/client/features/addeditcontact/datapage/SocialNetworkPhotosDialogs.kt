/*
 * Shows a bottom sheet that lets the user upload a new photo, remove the current one, or pick an
 * avatar from the contact's social profiles in a horizontal list. Callers pass in callbacks
 * through the setters. They also call setHasPhoto and setSocialProfileAvatars before the view is
 * created, because onViewCreated reads those values only once to set visibility. Each choice the
 * user makes goes to the matching callback, and any cancel, including the sheet reaching its
 * hidden state, reaches cancelListener through onCancel. Once the sheet is shown, its container is
 * made transparent and given side margins.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.app.Dialog
import android.content.DialogInterface
import android.content.getSocialNetworkIcon
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.SocialNetworksType

class SocialNetworkPhotosDialogs : BottomSheetDialogFragment() {

    /**
     * Each callback is optional: every call site uses ?.invoke, so a click with no listener set
     * does nothing. These fields are not saved with the fragment's state.
     */
    private var uploadPhotoListener: (() -> Unit)? = null
    private var removePhotoListener: (() -> Unit)? = null
    private var selectSocialPhotoListener: ((String) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    // Callers set the listeners through setters.
    fun setUploadPhotoListener(listener: () -> Unit) { uploadPhotoListener = listener }
    fun setRemovePhotoListener(listener: () -> Unit) { removePhotoListener = listener }
    fun setSelectSocialPhotoListener(listener: (String) -> Unit) { selectSocialPhotoListener = listener }
    fun setCancelListener(listener: () -> Unit) { cancelListener = listener }

    /**
     * The adapter is built with the fragment object rather than with its view. Items passed to
     * setSocialProfileAvatars before onViewCreated are therefore already in place when the
     * RecyclerView attaches the adapter.
     */
    private val adapter = HeterogeneousAdapter().apply {
        addDelegate(adapterDelegate<SocialAvatarItem, HeterogeneousAdapter.Item>(R.layout.item_social_profile_avatar) {
            val avatar = findViewById<AvatarView>(R.id.imageview_itemsocialprofileavatar)
            val typeIcon = findViewById<ImageView>(R.id.imageview_itemsocialprofileavatar_type)
            // This listener is registered once per view holder, but item is read at click time.
            // The URL sent is therefore that of the entry currently bound, not the one first
            // bound.
            itemView.setOnClickListener { selectSocialPhotoListener?.invoke(item.avatarUrl) }
            bind {
                val size = 12
                avatar.setAvatar(
                    avatarUrl = item.avatarUrl,
                    name = item.fullName,
                    textSize = size
                )
                typeIcon.setImageDrawable(context.getSocialNetworkIcon(item.networkType))
            }
        })
    }

    /**
     * Read only in onViewCreated, so changing it after the view exists does not change whether the
     * remove button is visible.
     */
    private var hasPhoto: Boolean = false
    private var socialProfileAvatars: List<Pair<SocialNetworksType, String?>> = emptyList()
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dialog?.cancel()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
    }

    class SocialAvatarItem(
        val networkType: SocialNetworksType,
        val avatarUrl: String,
        val fullName: String
    ) : HeterogeneousAdapter.Item

    fun setHasPhoto(hasPhoto: Boolean) {
        this.hasPhoto = hasPhoto
    }

    /**
     * Entries whose URL is null or empty are dropped, and the rest become items that all share one
     * fullName. For example, [(A,"u1"),(B,null),(C,"")] yields a single item for A. The stored
     * field keeps all three entries, and onViewCreated tests that unfiltered list for emptiness.
     */
    fun setSocialProfileAvatars(
        socialProfileAvatars: List<Pair<SocialNetworksType, String?>>,
        fullName: String
    ) {
        this@SocialNetworkPhotosDialogs.socialProfileAvatars = socialProfileAvatars
        adapter.accept(socialProfileAvatars.filter { !it.second.isNullOrEmpty() }
            .map { SocialAvatarItem(it.first, it.second ?: "", fullName) })
        // Refreshes every row after the new items are handed over, since no change is reported for
        // individual items.
        adapter.notifyDataSetChanged()
    }

    /**
     * Applies the BottomSheetDialog style from the common module to the dialog this fragment
     * creates.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_social_network_photos, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recyclerview_socialnetworkphotos_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@SocialNetworkPhotosDialogs.adapter
            removeItemDecorations()
            addItemDecoration(ListPaddingDecoration)
            visibility = if (socialProfileAvatars.isNotEmpty()) View.VISIBLE else View.GONE
        }

        view.findViewById<TextView>(R.id.textview_socialnetworkphotos_upload).setOnClickListener {
            uploadPhotoListener?.invoke()
        }

        // Visible only when setHasPhoto reported an existing photo to remove.
        view.findViewById<TextView>(R.id.textview_socialnetworkphotos_remove).apply {
            visibility = if (hasPhoto) View.VISIBLE else View.GONE
            setOnClickListener {
                removePhotoListener?.invoke()
            }
        }
    }

    /**
     * Runs when the dialog is cancelled, whether by the back button, a touch outside, or the
     * hidden-state callback, but not on a plain dismiss().
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }

    /**
     * The lookup runs in the show listener, once the dialog's views are in place. The cast relies
     * on the base class creating a BottomSheetDialog, whose design_bottom_sheet container carries
     * the behavior.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply {
        setOnShowListener {
            (this as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { view ->
                BottomSheetBehavior.from(view)?.let {
                    bottomSheetBehavior = it
                    // On a hidden state this callback cancels the dialog, and onCancel invokes cancelListener.
                    it.addBottomSheetCallback(bottomSheetCallback)
                }
            }
        }
    }

    /**
     * The fragment's root view sits inside the sheet container. Clearing that container's
     * background leaves only the layout's own background visible, and list_vertical_margin is
     * applied to the container's left and right sides only. The cast requires a CoordinatorLayout
     * parent.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let { view ->
            val parent = view.parent as View
            parent.setBackgroundColor(0x00000000)

            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            params.setMargins(
                resources.getDimensionPixelSize(R.dimen.list_vertical_margin), 0,
                resources.getDimensionPixelSize(R.dimen.list_vertical_margin), 0
            )
            // Reassigning layoutParams makes the view pick up the changed margins; editing the
            // params object alone does not request a new layout.
            parent.layoutParams = params
        }
    }

    /**
     * Every item gets the same base offsets from the inherited padding values, each converted
     * through dip.
     */
    object ListPaddingDecoration : PaddingItemDecoration(16, 0, 0, 0) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // For example, with three items only the view at adapter position 2 counts as last.
            // With no adapter attached, no item counts as last.
            val isLast = parent.adapter?.let { parent.getChildAdapterPosition(view) == it.itemCount - 1 } ?: false
            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(topPadding)
            // The last item repeats the left padding on its right edge
            outRect.right = view.dip(if (isLast) leftPadding else rightPadding)
            outRect.bottom = view.dip(bottomPadding)
        }
    }
}
