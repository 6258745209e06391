/*
 * Shows a list of webforms with a toolbar, a loading indicator, a message text and error
 * snackbars, all driven by a stream of ViewModel states; back and item clicks go out as UiEvents.
 * createView inflates the layout, then bindViews assigns each widget to a delegated property. Each
 * property's setter configures its widget and subscribes it to states, storing the subscription in
 * disposeBag, and its getter throws until bindViews has run. Items reach a HeterogeneousAdapter
 * only when the list changes. ListPaddingDecoration styles each run of consecutive webform rows as
 * one rounded, padded group.
 */
package com.prilelin.client.features.webforms

import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.getFormLogoResourceId
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

class WebformsView(
    activity: AppCompatActivity,
    hasNavigateBack: Boolean
) : MviCoreView<WebformsView.UiEvent, WebformsView.ViewModel>() {

    /**
     * Holds the error snackbar currently on screen, so that a newer error, a cleared error or
     * onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning this property wires the toolbar: it becomes the support action bar, and its
     * navigation clicks are sent out as BackClicked.
     */
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value

            activity.setSupportActionBar(value)
            // The back icon appears only when hasNavigateBack is true, but clicks are subscribed
            // either way.
            value.navigationIcon = if (hasNavigateBack) {
                ContextCompat.getDrawable(value.context, R.drawable.ic_back_blue)
            } else {
                null
            }

            value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * Assigning this property builds the adapter, installs the decoration and subscribes the list
     * to the item part of the state.
     */
    private var listWebforms: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value

            // Existing decorations are cleared first so ListPaddingDecoration is not stacked on
            // top of another padding decoration.
            value.removeItemDecorations()
            value.addItemDecoration(ListPaddingDecoration)
            value.itemAnimator = null

            val adapter = HeterogeneousAdapter().apply {
                // Each WebformItem is inflated from item_webform. A tap sends WebformClicked with
                // the entity the holder is bound to at that moment.
                addDelegate(adapterDelegate<WebformItem, HeterogeneousAdapter.Item>(R.layout.item_webform) {
                    itemView.setOnClickListener {
                        uiEvents.accept(UiEvent.WebformClicked(item.form))
                    }

                    val imageIcon = findViewById<ImageView>(R.id.imageview_itemwebform_icon)
                    val textName = findViewById<TextView>(R.id.textview_itemwebform_name)
                    val textNewCount = findViewById<TextView>(R.id.textview_itemwebform_new_count)

                    bind {
                        // A missing iconId is passed on as an empty string rather than skipped, so
                        // the lookup still decides the resource.
                        val formIconId =
                            when (val logoId = item.form.details?.iconId) {

                                null -> value.getFormLogoResourceId("")
                                else -> value.getFormLogoResourceId(logoId)
                            }

                        // Falls back to ic_form_graph both when no resource id is found and when
                        // the found id yields no drawable.
                        val formIcon = when (formIconId) {
                            null -> {
                                ContextCompat.getDrawable(context, R.drawable.ic_form_graph)
                            }
                            else -> {
                                ContextCompat.getDrawable(context, formIconId) ?: run {
                                    ContextCompat.getDrawable(context, R.drawable.ic_form_graph)
                                }
                            }
                        }
                        imageIcon.setImageDrawable(formIcon)
                        // A multiply color filter tints whichever drawable was chosen with
                        // background_form_icon.
                        imageIcon.setColorFilter(ContextCompat.getColor(context, R.color.background_form_icon), PorterDuff.Mode.MULTIPLY)

                        textName.text = item.form.details?.name ?: ""
                        // A count of zero or below hides the badge, yet its text is still filled
                        // in.
                        textNewCount.visibility =
                            if (item.newCount > 0) View.VISIBLE else View.GONE
                        textNewCount.text =
                            getString(R.string.label_new_count_template, item.newCount)
                    }
                })
            }

            // Passes items to the adapter only when the new list differs from the previous one by
            // equalTo. Loading or error changes alone therefore do not resubmit the list.
            states
                .distinctUntilChanged { previous, current ->
                    previous.items.equalTo(current.items)
                }
                .subscribe {
                    adapter.accept(it.items)
                }
                .addTo(disposeBag)

            value.adapter = adapter
        }
    }

    /**
     * The message text is the inverse of the progress view: visible whenever the state is not
     * loading.
     */
    private var textWebformsMessage: TextView by object : ReadWriteProperty<Any?, TextView> {
        private var value: TextView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): TextView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: TextView) {
            this.value = value

            states
                .map { !it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Shown while isLoading is true. distinctUntilChanged skips repeated values.
     */
    private var viewProgress: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value

            states.map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_webforms, container, false)

    /**
     * The order of assignment matters only in that every property must be set here before any
     * getter is used. The states subscriptions start as each setter runs.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_webforms)
        listWebforms = rootView.findViewById(R.id.recyclerview_webforms)
        textWebformsMessage = rootView.findViewById(R.id.textview_webforms_message)
        viewProgress = rootView.findViewById(R.id.view_webforms_loading)

        configureNotifications(rootView)
    }

    /**
     * Dismisses the snackbar on pause. Because notifications filter on error changes, the same
     * error is not shown again until the state's error changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only a change in the error, compared with ==, reaches the snackbar logic.
        states
            .distinctUntilChanged { previous, current -> previous.error == current.error }
            .subscribe {
                val error = it.error

                // A new error replaces the snackbar currently visible; otherwise the current one is dismissed
                if (error != null && error !is DataLoadingError && view.isShown) {
                    // An AppError supplies its own messageError; any other Throwable gets the
                    // generic something_went_wrong_error text.
                    val message = if (error is AppError) {
                        error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }

                    notificationsError?.dismiss()
                    notificationsError = Snackbar
                        .make(view, message, Snackbar.LENGTH_INDEFINITE)
                        .apply { show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One rendered state: the adapter items, whether loading is in progress, and the latest error,
     * or null when there is none.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Events from this view: a tapped webform, carrying its entity, or a back navigation click.
     */
    sealed class UiEvent {

        data class WebformClicked(val webform: WebformEntity) : UiEvent()

        data object BackClicked : UiEvent()
    }

    /**
     * A list row: the webform to display and its count of new entries, which drives the badge.
     */
    class WebformItem(
        val form: WebformEntity,
        val newCount: Int
    ) : HeterogeneousAdapter.Item

    /**
     * Pads webform rows and picks their background by position within a run of adjacent
     * WebformItems. Non-webform items and list ends act as boundaries.
     */
    object ListPaddingDecoration: PaddingItemDecoration(6, 6, 6, 6) {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // getOrNull treats any neighbour outside the list as a boundary, so position 0 always
            // counts as first.
            val adapterPosition = parent.getChildAdapterPosition(view)
            // The cast assumes the list's adapter is a HeterogeneousAdapter, as the listWebforms
            // setter installs.
            val adapter = parent.adapter as HeterogeneousAdapter
            val items = adapter.items
            // Example for [header, W, W, W]: position 1 is first, position 2 is middle, position 3
            // is last. For [header, W, header], position 1 is single.
            val isFirst = items.getOrNull(adapterPosition - 1) !is WebformItem
            val isSingle = isFirst && (items.getOrNull(adapterPosition + 1) !is WebformItem)
            val isLast = items.getOrNull(adapterPosition + 1) !is WebformItem
            // Only the top row of a run gets top padding and only the bottom row gets bottom
            // padding, so rows inside a run touch.
            val topOffset = if (isFirst || isSingle) topPadding else 0
            val bottomOffset = if (isLast || isSingle) bottomPadding else 0

            with(outRect) {
                // The padding values are converted with view.dip before being written into
                // outRect.
                left = view.dip(leftPadding)
                top = view.dip(topOffset)
                right = view.dip(rightPadding)
                bottom = view.dip(bottomOffset)

                // Besides offsets, this also sets the row's background: fully rounded when single,
                // top-rounded when first, bottom-rounded when last, side borders otherwise.
                view.background = ContextCompat.getDrawable(
                    view.context,
                    when {
                        isSingle -> R.drawable.background_rounded_full_bordered
                        isFirst -> R.drawable.background_rounded_top_bordered
                        isLast -> R.drawable.background_rounded_botom_bordered

                        else -> R.drawable.background_sides_bordered
                    }
                )
            }
        }
    }
}
