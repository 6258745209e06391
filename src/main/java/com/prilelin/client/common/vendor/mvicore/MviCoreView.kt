package com.prilelin.client.common.vendor.mvicore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * Base of every screen's view. The Bindings connect it to the feature: it is the source of the
 * screen's UiEvents and the consumer of its ViewModels. The Fragment inflates the layout through
 * createView and observes the view with its lifecycle; once the Fragment has a view and starts,
 * bindViews looks up the widgets of that layout.
 *
 * Events use a PublishRelay, so a subscriber added late misses earlier events. States use a
 * BehaviorRelay, so widgets bound later get the latest model at once.
 */
abstract class MviCoreView<UiEvent : Any, ViewModel : Any>(
    val uiEvents: Relay<UiEvent> = PublishRelay.create(),
    val states: Relay<ViewModel> = BehaviorRelay.create(),
    val disposeBag: CompositeDisposable = CompositeDisposable()
) : ObservableSource<UiEvent>, Consumer<ViewModel>, DefaultLifecycleObserver {

    // The Fragment view that bindViews last ran for.
    private var boundView: View? = null

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?): View

    abstract fun bindViews(rootView: View)

    override fun subscribe(observer: Observer<in UiEvent>) {
        uiEvents.subscribe(observer)
    }

    override fun accept(viewModel: ViewModel) {
        states.accept(viewModel)
    }

    /**
     * Binds the widgets of the Fragment's view once per view: a Fragment back from the back stack
     * has a new view, so the subscriptions made for the old one are cleared first.
     */
    override fun onStart(owner: LifecycleOwner) {
        val rootView = (owner as? Fragment)?.view ?: return
        if (rootView !== boundView) {
            disposeBag.clear()
            boundView = rootView
            bindViews(rootView)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        disposeBag.clear()
        boundView = null
    }
}
