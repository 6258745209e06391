/*
 * Shows a Material bottom sheet that holds a caller-supplied RecyclerView adapter, an optional
 * title and up to two action buttons. Callers fill the public properties or their setters, plus
 * item decorations and orientation, before the view is created; onViewCreated reads all of them
 * once to configure the list, title and buttons. onCreateDialog attaches a behaviour callback when
 * the dialog shows, and onActivityCreated restyles the sheet container. The cancel listener is
 * reached by three paths: a dialog cancel, the sheet reaching the hidden state, and a pause while
 * the fragment is being removed.
 */
package com.prilelin.client.common.platform.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prilelin.client.common.R

class ListBottomDialogFragment : BottomSheetDialogFragment() {

    var adapter: RecyclerView.Adapter<*>? = null

    /**
     * Defaults to a vertical list, and is only applied when onViewCreated builds the
     * LinearLayoutManager, so changing it after the view exists does not reach the shown list.
     */
    private var orientation = RecyclerView.VERTICAL

    var title: String? = null

    var positiveAction: String? = null

    var negativeAction: String? = null

    /**
     * Stays null until the dialog is shown and the sheet view is found in onCreateDialog's show
     * listener.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Collected before the view exists, then added to the list in insertion order in
     * onViewCreated.
     */
    private val itemDecorations = arrayListOf<RecyclerView.ItemDecoration>()

    var cancelListener: (() -> Unit)? = null

    var positiveActionListener: (() -> Unit)? = null

    var negativeActionListener: (() -> Unit)? = null

    // Callers set the listeners Java-style: setCancelListener { ... }.
    @JvmName("setCancelListenerFn")
    fun setCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }

    /**
     * Each var property already compiles to a JVM setter with this name and parameter type, so
     * these functions need a different JVM name to avoid a signature clash.
     */
    @JvmName("setPositiveActionListenerFn")

    fun setPositiveActionListener(listener: () -> Unit) {
        positiveActionListener = listener
    }

    @JvmName("setNegativeActionListenerFn")

    fun setNegativeActionListener(listener: () -> Unit) {
        negativeActionListener = listener
    }

    fun setLayoutOrientation(@RecyclerView.Orientation orientation: Int) {
        this.orientation = orientation
    }

    // The screens set these either as properties or Java-style, so the setters get their own JVM
    // names.
    @JvmName("setAdapterFn")
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter
    }

    @JvmName("setTitleFn")
    fun setTitle(title: String) {
        this.title = title
    }

    @JvmName("setPositiveActionFn")
    fun setPositiveAction(action: String) {
        this.positiveAction = action
    }

    @JvmName("setNegativeActionFn")
    fun setNegativeAction(action: String) {
        this.negativeAction = action
    }

    fun addItemDecoration(itemDecoration: RecyclerView.ItemDecoration) {
        itemDecorations.add(itemDecoration)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_bottom_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview_bottomlist)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, orientation, false)
        recyclerView.adapter = adapter
        // Clears whatever decorations the RecyclerView already has before adding the collected
        // ones, so none end up applied twice.
        recyclerView.removeItemDecorations()
        itemDecorations.forEach {
            recyclerView.addItemDecoration(it)
        }
        // Drops the item animator, so adapter updates redraw in place without change or move
        // animations.
        with(recyclerView.itemAnimator) {
            recyclerView.itemAnimator = null
        }

        val titleTextView = view.findViewById<TextView>(R.id.textview_bottomlist_title)
        titleTextView.text = title
        // A null or empty title removes the header entirely instead of leaving an empty text row.
        titleTextView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE

        val actionsContainer = view.findViewById<View>(R.id.container_bottomlist_actions)
        // The button row is gone only when both labels are null or empty; for example, positive
        // "OK" with no negative label keeps the row visible and hides just the negative button.
        actionsContainer.visibility =
            if (negativeAction.isNullOrEmpty() && positiveAction.isNullOrEmpty()) View.GONE
            else View.VISIBLE

        val negativeButton = view.findViewById<AppCompatButton>(R.id.button_bottomlist_negative)
        negativeButton.text = negativeAction
        negativeButton.visibility =
            if (negativeAction.isNullOrEmpty()) View.GONE
            else View.VISIBLE
        // The listener property is read at click time, so one set after the view was created is
        // still used; the buttons do not dismiss the sheet themselves.
        negativeButton.setOnClickListener {
            negativeActionListener?.invoke()
        }

        val positiveButton = view.findViewById<AppCompatButton>(R.id.button_bottomlist_positive)
        positiveButton.text = positiveAction
        positiveButton.visibility =
            if (positiveAction.isNullOrEmpty()) View.GONE
            else View.VISIBLE
        positiveButton.setOnClickListener {
            positiveActionListener?.invoke()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The sheet view only exists once the dialog is shown; the cast holds because
            // BottomSheetDialogFragment creates a BottomSheetDialog.
            setOnShowListener {
                (this as BottomSheetDialog)
                    .findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                    ?.let { bottomSheet ->
                        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback);
                    }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment view's parent is the sheet container inside the dialog's CoordinatorLayout;
        // clearing its background lets the layout's own background show, and the
        // list_vertical_margin size is applied as equal left and right margins, so a 16px value
        // insets the sheet 16px on each side.
        view?.apply {
            val parentView = (parent as View)
            parentView.setBackgroundColor(Color.TRANSPARENT);
            parentView.layoutParams = (parentView.layoutParams as CoordinatorLayout.LayoutParams)
                .apply {
                    val verticalMargin = resources.getDimensionPixelSize(R.dimen.list_vertical_margin)
                    setMargins(verticalMargin, 0, verticalMargin, 0)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // Fires only when the fragment is being removed, not when the host merely goes to the
        // background with the sheet still open.
        if (isRemoving) {
            cancelListener?.invoke()
        }
    }

    /**
     * Registered with the behaviour in onCreateDialog; only state changes matter here, and slide
     * offsets are ignored.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Dragging or flinging the sheet down to hidden counts as a cancel; every other state
            // is ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                cancelListener?.invoke()
            }
        }
    }
}
