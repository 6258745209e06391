/*
 * Renders a page of social signals from a stream of view-model states: a recycler list of typed
 * signal items, an empty-list label, a loading group and an error snackbar. bindViews assigns each
 * widget to a delegated property, and that property's setter immediately subscribes the widget to
 * states, so views must be bound before any of them is read. Every subscription is added to
 * disposeBag. The error snackbar is the only UI state held outside the stream, and onPause clears
 * it.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.SocialSignalEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SignalsPageView : MviCoreView<Unit, SignalsPageView.ViewModel>() {
    /**
     * The snackbar currently shown for an error, or null. It is kept so it can be dismissed when a
     * new error arrives, when the error clears, or on pause.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Decorations are removed first so that assigning the property again does not stack a second
     * padding decoration on the list.
     */
    private var listSocialSignals: RecyclerView by viewProperty<RecyclerView> { view ->
        view.removeItemDecorations()
        view.addItemDecoration(ListPaddingDecoration())
        view.adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<SignalBirthdayItem, HeterogeneousAdapter.Item>(R.layout.item_signal_birthday, BirthdayItemPredicate(), BirthdayViewFactory, BirthdaySignalItemBinder))
            addDelegate(adapterDelegate<SignalPositionItem, HeterogeneousAdapter.Item>(R.layout.item_signal_position, SignalPositionItemMatcher(), SignalPositionViewInflater, PositionSignalItemBinder))
            addDelegate(adapterDelegate<SignalMentionItem, HeterogeneousAdapter.Item>(R.layout.item_signal_mention, SignalMentionItemMatcher(), SignalMentionViewInflater, MentionSignalItemBinder))
            addDelegate(adapterDelegate<SignalFollowItem, HeterogeneousAdapter.Item>(R.layout.item_signal_follow, SignalFollowItemMatcher(), SignalFollowViewInflater, FollowSignalItemBinder))
            addDelegate(adapterDelegate<SignalPostItem, HeterogeneousAdapter.Item>(R.layout.item_signal_post, SignalPostItemMatcher(), SignalPostViewFactory, SignalPostBinder))
            addDelegate(adapterDelegate<SignalLikeItem, HeterogeneousAdapter.Item>(R.layout.item_signal_like, SignalLikeItemPredicate(), SignalLikeViewFactory, SignalLikeBinder))
            addDelegate(adapterDelegate<SignalItem, HeterogeneousAdapter.Item>(R.layout.item_signal, SignalItemPredicate(), SignalViewFactory, SignalBinder))
            // Items are pushed only when the state carries a different list instance. A new list
            // with equal contents is still pushed, while re-emitting the same instance is skipped.
            states
                .distinctUntilChanged { old, new -> old.items === new.items }
                .subscribe { items = it.items }
                .addTo(disposeBag)
        }
    }

    /**
     * The view is visible only while the list is empty and no load runs. Otherwise it is hidden
     * with GONE.
     */
    private var textEmptyList: View by viewProperty<View> { view ->
        states
            .map(SignalsPageViewFunctionWrapper(SignalsPageViewEmptyListPredicate))
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    /**
     * The rxbinding visibility consumer shows the group while isLoading is true and hides it
     * otherwise.
     */
    private var groupProgress: View by viewProperty<View> { view ->
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_social_signals, container, false)
    }

    /**
     * Each assignment below runs its property's setup block, so the state subscriptions start
     * here, in this order.
     */
    override fun bindViews(rootView: View) {
        listSocialSignals = rootView.findViewById(R.id.recyclerview_socialsignals)
        textEmptyList = rootView.findViewById(R.id.textview_socialsignals_empty_list)
        groupProgress = rootView.findViewById(R.id.group_socialsignals_loading)

        configureNotifications(rootView)
    }

    /**
     * Dismissing and clearing the field here means the next error change starts with no snackbar.
     * An error that was already current is not shown again after resume, because it has not
     * changed.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Reacts only when the error value changes. Throwable equality is by identity unless a
     * subclass overrides equals, so a new error instance counts as a change.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { state ->
                // A new error while a snackbar is already shown replaces the current one
                notificationsError = if (state.error != null && view.isShown) {
                    notificationsError?.dismiss()
                    val error = state.error
                    // AppError supplies its own message, and any other throwable falls back to a
                    // generic string resource.
                    val errorMessage = if (error is AppError) {
                        error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed here or in
                    // onPause.
                    Snackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE)
                        .apply { show() }
                } else {
                    // A cleared error, or one arriving while the view is hidden, dismisses any
                    // snackbar still showing.
                    notificationsError?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Gives each row side padding, a top gap on every row except the first, and a bottom gap only
     * on the last. With three rows, row 0 gets top 0 and bottom 0, row 1 gets top 8 and bottom 0,
     * and row 2 gets top 8 and bottom 8, each value passed through view.dip.
     */
    class ListPaddingDecoration : PaddingItemDecoration(8, 8, 8, 8){
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val isFirst =  parent.getChildAdapterPosition(view) == 0
            // With no adapter, a row is never treated as last. In an empty adapter, a view with no
            // adapter position (-1) counts as last, since itemCount - 1 is also -1.
            val isLast =   parent.adapter?.itemCount?.let{parent.getChildAdapterPosition(view) == (it - 1)  } ?:false

            outRect.set(
                view.dip(leftPadding),
                if(isFirst) view.dip(0) else view.dip(topPadding),
                view.dip(rightPadding),
                if(isLast) view.dip(bottomPadding)else view.dip(0)
            )
        }
    }

    private companion object {
        const val AVATAR_CORNER_RADIUS = 8
    }

    /**
     * The single render state: items feeds the adapter, isLoading the progress group, and error
     * the snackbar.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Each wrapper tags a SocialSignalEntity with a type, so the adapter can pick the matching
     * delegate and layout.
     */
    class SignalBirthdayItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalPositionItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalMentionItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalFollowItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalPostItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalLikeItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
    class SignalItem(val signal: SocialSignalEntity): HeterogeneousAdapter.Item
}

// Not-null property that runs the given block each time a value is assigned
private inline fun <T : Any> viewProperty(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null only until the first assignment; reading before then throws IllegalStateException.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so the block can read the property back.
            this.value = value
            onSet(value)
        }
    }
