/*
 * Shows a list of contact pipelines and turns user actions into UiEvent values. Each view property
 * is filled in bindViews, and its didSet block wires that view to the states stream of ViewModel:
 * the list gets items through a HeterogeneousAdapter, while the list, the empty text and the
 * progress view take their visibility from state fields. Toolbar back clicks, row clicks and a
 * resume while the fragment is visible go out through uiEvents. Errors show in an indefinite
 * Snackbar that configureNotifications owns and onPause dismisses. Every subscription is added to
 * disposeBag.
 */
package com.prilelin.client.features.choosepipeline

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.getPipelineColorResourceId
import android.view.hideSoftKeyboard
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class ChoosePipelineView(
    activity: AppCompatActivity,
    private val hasNavigateBack: Boolean
) : MviCoreView<ChoosePipelineView.UiEvent, ChoosePipelineView.ViewModel>() {

    // region Views

    private var toolbar: Toolbar by didSet { view ->
        activity.setSupportActionBar(view)

        view.title = view.context.getString(R.string.workflow_pipelines)
        // The back icon is set only when hasNavigateBack is true; otherwise the navigation icon is
        // cleared to null.
        view.navigationIcon = if (hasNavigateBack)
            ContextCompat.getDrawable(view.context, R.drawable.ic_back_blue)
        else null

        // Each navigation click maps to BackClicked and goes straight into uiEvents.
        view.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var listPipelines: RecyclerView by didSet { rv ->
        rv.removeItemDecorations()
        // Clearing the existing decorations first keeps a repeated bind from stacking the padding
        // decoration twice.
        rv.addItemDecoration(ListPaddingDecoration)

        // With no item animator, list updates apply at once, with no change animations.
        rv.itemAnimator = null

        val adapter = HeterogeneousAdapter()

        adapter.addDelegate(
            adapterDelegate<PipelineItem, HeterogeneousAdapter.Item>(R.layout.item_choose_pipeline,
                on = { item, _, _ -> item is PipelineItem },
                block = {
                    itemView.setOnClickListener {
                        // The event carries the pipeline and the selection flag of the item bound
                        // to this row when the click happens.
                        uiEvents.accept(
                            UiEvent.PipelineClicked(
                                pipeline = item.pipeline,
                                isSelected = item.isSelected
                            )
                        )
                    }

                    val iconPipeline = findViewById<ImageView>(R.id.imageview_itemchoosepipeline_icon)
                    val textName = findViewById<TextView>(R.id.textview_itemchoosepipeline_name)
                    val textStuckCount = findViewById<TextView>(R.id.textview_itemchoosepipeline_stuck_count)

                    bind {
                        val colorCircle = ContextCompat.getDrawable(context, R.drawable.background_circle_gray)
                        // mutate() gives this drawable its own state, so the tint does not spread
                        // to other users of the same gray circle. If getPipelineColorResourceId
                        // returns null, light_blue is used instead.
                        colorCircle?.mutate()
                            ?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(context, iconPipeline.getPipelineColorResourceId(item.pipeline.color) ?: R.color.light_blue),
                            BlendModeCompat.SRC_IN
                        )

                        iconPipeline.setImageDrawable(colorCircle)

                        textName.text = item.pipeline.name
                        // The counter is visible only for a non-empty stuckCount. Its text is set
                        // even while it is hidden.
                        textStuckCount.visibility(item.stuckCount.isNotEmpty())
                        textStuckCount.text = getString(R.string.label_stuck_count_template, item.stuckCount)
                    }
                }
                , layoutInflater = { parent, layoutId ->
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            })
        )

        // The adapter gets a new list only when equalTo reports that the items changed, so
        // repeated states with the same items cause no rebind.
        states
            .distinctUntilChanged { old, new -> old.items.equalTo(new.items) }
            .subscribe { adapter.accept(it.items) }
            .addTo(disposeBag)

        rv.adapter = adapter

        // The list stays visible while loading, even when it is empty. For example, items empty
        // with isLoading true gives visible, and items empty with isLoading false gives hidden.
        states
            .map { state -> state.items.isNotEmpty() || state.isLoading }
            .distinctUntilChanged()
            .subscribe(rv.visibility())
            .addTo(disposeBag)
    }

    /**
     * Follows the separate isEmpty flag, not the size of items.
     */
    private var textEmptyList by didSet<View> { tv ->
        states
            .map { it.isEmpty }
            .distinctUntilChanged()
            .subscribe(tv.visibility())
            .addTo(disposeBag)
    }

    private var viewProgress: View by didSet { view ->
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    // endregion

    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_choose_pipeline, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_choosepipeline)
        listPipelines = rootView.findViewById(R.id.recyclerview_choosepipeline)
        textEmptyList = rootView.findViewById(R.id.textview_choosepipeline_empty_list)
        viewProgress = rootView.findViewById(R.id.view_choosepipeline_loading)

        configureNotifications(rootView)
    }

    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        notificationsError?.dismiss()
        // The reference is cleared so a later error state builds a new snackbar instead of
        // touching this one.
        notificationsError = null
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // ScreenResumed is sent only when the fragment is visible, not on every resume.
        if ((owner as Fragment).isVisible) uiEvents.accept(UiEvent.ScreenResumed)
    }

    private fun configureNotifications(view: View) {
        // Errors are compared with equals, so a state that repeats the same error does not show
        // the snackbar again.
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe {
                // A different error that arrives while a snackbar is showing replaces it. A null
                // error, or a hidden root view, dismisses it.
                if (it.error != null && view.isShown) {

                    // An AppError shows its own messageError. Any other Throwable shows the
                    // generic something_went_wrong_error string.
                    val messageError = if (it.error is AppError) it.error.messageError
                    else view.resources.getString(R.string.something_went_wrong_error)

                    notificationsError?.dismiss()
                    val error = Snackbar
                        .make(view, messageError, Snackbar.LENGTH_INDEFINITE)

                    error.show()
                    notificationsError = error
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }.addTo(disposeBag)
    }

    /**
     * Groups neighbouring pipeline rows into one bordered block. Padding values are given to
     * PaddingItemDecoration and converted with dip.
     */
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter

            // getOrNull returns null past either end of the list, so the first and last rows count
            // as having no pipeline neighbour on that side.
            val isNeighborAboveITemPipeline = adapter.items.getOrNull(position - 1) is PipelineItem
            val isNeighborUnderITemPipeline = adapter.items.getOrNull(position + 1) is PipelineItem

            val isSingleItemPipeline = !(isNeighborAboveITemPipeline || isNeighborUnderITemPipeline)

            outRect.left = view.dip(leftPadding)
            // A row gets outer padding only on a side with no pipeline neighbour. For a run of
            // three pipeline rows, the first row gets top padding only, the middle row gets
            // neither, and the last row gets bottom padding only.
            outRect.top = view.dip(if (isSingleItemPipeline || !isNeighborAboveITemPipeline) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (isSingleItemPipeline || !isNeighborUnderITemPipeline) bottomPadding else 0)

            // Only pipeline rows get a border. A single row is fully rounded, the top and bottom
            // rows of a run are rounded on their outer side, and middle rows have side borders
            // only. Other items keep their background but still get padding.
            if (adapter.items[position] is PipelineItem)
                view.background = ContextCompat.getDrawable(
                    parent.context, when {
                        isSingleItemPipeline -> R.drawable.background_rounded_full_bordered
                        !isNeighborAboveITemPipeline -> R.drawable.background_rounded_top_bordered
                        !isNeighborUnderITemPipeline -> R.drawable.background_rounded_botom_bordered
                        else -> R.drawable.background_sides_bordered
                    }
                )
        }
    }

    /**
     * The full render state. isEmpty is a separate field and is not computed from items.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val isEmpty: Boolean,
        val error: Throwable?
    )

    sealed class UiEvent {

        /** View-specific **/
        internal object BackClicked : UiEvent()

        /** User Actions **/
        class PipelineClicked(val pipeline: ContactsPipelineEntity, val isSelected: Boolean): UiEvent()

        /** System Lifecycle **/
        internal object ScreenResumed : UiEvent()
    }

    /**
     * stuckCount is a ready-made string, and an empty string hides the counter in the row.
     */
    class PipelineItem(val pipeline: ContactsPipelineEntity, val isSelected: Boolean, val stuckCount: String) :
        HeterogeneousAdapter.Item
}
