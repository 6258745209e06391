/*
 * Drives a screen for choosing a deal pipeline as an MVI view. It inflates the layout, and in
 * bindViews it assigns each widget to a didSet-delegated property. That assignment wires the
 * widget to the states stream, and clicks become UiEvent values pushed into uiEvents. Every
 * subscription is added to disposeBag. Errors surface as an indefinite snackbar, which is
 * dismissed when the error clears or the screen pauses. The lifecycle hooks also report
 * ScreenResumed to the model.
 */
package com.prilelin.client.features.choosedealpipeline

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.hideSoftKeyboard
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.features.deals.newDealPipelineDelegate
import com.prilelin.client.features.deals.pipelineDelegate
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

// Not-null delegate that runs [onSet] on every newly assigned value.
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Stays null until the first assignment, so reading the property before bindViews
            // throws IllegalStateException.
            private var value: T? = null

            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                // Runs with the new value as receiver, so inside each block below `this` is the
                // widget. It runs on every assignment, not only the first.
                value.onSet()
            }
        }

/**
 * activity hosts the toolbar as support action bar, and type with hasNavigateBack decides whether
 * a back icon appears.
 */
class ChooseDealPipelineView(
        private val activity: AppCompatActivity,
        private val type: ChoosePipelineType,
        private val hasNavigateBack: Boolean
) : MviCoreView<ChooseDealPipelineView.UiEvent, ChooseDealPipelineView.ViewModel>() {

    /**
     * Emitted through uiEvents for the model to handle. BackClicked covers only toolbar navigation
     * clicks.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class PipelineClicked(val pipeline: PipelineEntity) : UiEvent()
        class NewDealPipelineClicked(val pipeline: NewDealPipelineEntity) : UiEvent()
        object ScreenResumed : UiEvent()
    }

    /**
     * isEmpty is separate from items, so the empty text follows the model's own flag rather than
     * the list size.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val isLoading: Boolean,
            val isEmpty: Boolean,
            val error: Throwable?
    )

    /**
     * Holds the snackbar currently showing an error, or null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        title = context.getString(R.string.deal_pipelines)

        // With FilterDeals and hasNavigateBack false, the icon is null. Any other type, or
        // hasNavigateBack true, shows the blue back icon.
        navigationIcon =
                if (type == ChoosePipelineType.FilterDeals && !hasNavigateBack) {
                    null
                } else {
                    ContextCompat.getDrawable(context, R.drawable.ic_back_blue)
                }

        navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

    }

    private var listPipelines: RecyclerView by didSet {
        // Clears existing decorations first so that only ListPaddingDecoration applies its offsets
        // and backgrounds.
        removeItemDecorations()
        addItemDecoration(ListPaddingDecoration)
        itemAnimator = null
        adapter = HeterogeneousAdapter().apply {
            addDelegate(pipelineDelegate { uiEvents.accept(UiEvent.PipelineClicked(it)) })
            addDelegate(newDealPipelineDelegate { uiEvents.accept(UiEvent.NewDealPipelineClicked(it)) })

            // Rebinds only when items differ by equalTo, so changes to loading or error alone
            // leave the rows untouched.
            states.distinctUntilChanged { prev, next -> prev.items equalTo next.items }
                    .subscribe {
                        accept(it.items)
                        // A full refresh also lays out every row again, which reruns
                        // ListPaddingDecoration so first, last and single backgrounds match the
                        // new list.
                        notifyDataSetChanged()
                    }
                    .addTo(disposeBag)
        }

        // Keeps the list visible while loading or when it has items. For example, isLoading false
        // with no items hides it, leaving room for the empty text.
        states.map { it.isLoading || it.items.isNotEmpty() }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    private var textEmptyList: View by didSet {
        states.map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    private var viewProgress: View by didSet {
        states.map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_choose_pipeline, container, false)

    /**
     * Each assignment below triggers its didSet block, so subscriptions begin here. The
     * notifications subscription starts after the widgets are wired.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_choosepipeline)
        listPipelines = rootView.findViewById(R.id.recyclerview_choosepipeline)
        textEmptyList = rootView.findViewById(R.id.textview_choosepipeline_empty_list)
        viewProgress = rootView.findViewById(R.id.view_choosepipeline_loading)

        configureNotifications(rootView)
    }

    /**
     * Hides the keyboard and drops any error snackbar. Clearing the reference means a later error
     * builds a fresh one.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        notificationsError?.dismiss()
        notificationsError = null
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // The owner must be a Fragment, because this cast throws otherwise. ScreenResumed is sent
        // only when the fragment is visible.
        if ((owner as Fragment).isVisible) {
            uiEvents.accept(UiEvent.ScreenResumed)
        }
    }

    private fun configureNotifications(view: View) {
        // Reacts only when the error changes by equality, so repeated states carrying the same
        // error do not re-show the snackbar.
        states.distinctUntilChanged { prev, next -> prev.error == next.error }
                .subscribe {
                    it.error?.let { error ->
                        if (view.isShown) {
                            val message =
                                    if (error is AppError) error.messageError
                                    else view.resources.getString(R.string.something_went_wrong_error)

                            // A snackbar still on screen is replaced by the new error's.
                            notificationsError?.dismiss()
                            // LENGTH_INDEFINITE keeps it on screen until a later state or onPause
                            // dismisses it.
                            notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                                    .also(Snackbar::show)

                            // Skips the dismissal below, so the new snackbar stays up.
                            return@subscribe
                        }
                    }

                    // Reached when the error is null or the view is hidden.
                    notificationsError?.dismiss()
                    notificationsError = null
                }.addTo(disposeBag)
    }

    /**
     * Pads rows and draws the borders so that consecutive items look like a single rounded card.
     */
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Relies on the adapter being the HeterogeneousAdapter installed by listPipelines.
            val adapter = parent.adapter as HeterogeneousAdapter
            val isSingle = adapter.items.size == 1
            val isFirst = position == 0
            // With 3 items, row 0 gets top padding and a top-rounded background. Row 1 gets no
            // vertical padding and side borders. Row 2 gets bottom padding and a bottom-rounded
            // background. A single item gets both paddings and full rounding.
            val isLast = position == adapter.items.size - 1

            outRect.apply {
                left = view.dip(leftPadding)
                top = view.dip(if (isSingle || isFirst) topPadding else 0)
                right = view.dip(rightPadding)
                bottom = view.dip(if (isSingle || isLast) bottomPadding else 0)
            }

            // The background is reassigned each time offsets are computed, so it follows the row's
            // current position.
            view.background = ContextCompat.getDrawable(parent.context, when {
                isSingle -> R.drawable.background_rounded_full_bordered
                isFirst -> R.drawable.background_rounded_top_bordered
                isLast -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            })
        }
    }
}
