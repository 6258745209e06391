/*
 * RecyclerView helpers: a switch that blocks touches, an Rx stream of adapter insertions, edge
 * checks for loading more items, and removal of all item decorations.
 */
package androidx.recyclerview.widget

import android.view.MotionEvent

import io.reactivex.Observable
import io.reactivex.functions.Consumer

/**
 * The returned consumer takes an enabled flag: accepting false blocks touches and accepting true
 * restores them.
 */
fun RecyclerView.touchable(): Consumer<in Boolean> {
    var isTouchDisabled = false

    addOnItemTouchListener(
        object : RecyclerView.SimpleOnItemTouchListener() {
            // Returning true intercepts every gesture, so the items never receive it.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
                isTouchDisabled
        }
    )

    return Consumer<Boolean> { isTouchDisabled = !it }
}

fun <T : RecyclerView.ViewHolder> RecyclerView.Adapter<T>.itemRangeInserted(): Observable<Pair<Int, Int>> {
    // defer builds a fresh observer for each subscriber, and disposing unregisters exactly that
    // observer.
    return Observable.defer<Pair<Int, Int>> {
        lateinit var adapterDataObserver: RecyclerView.AdapterDataObserver

        Observable.create<Pair<Int, Int>> { emitter ->
            adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    emitter.onNext(Pair(positionStart, itemCount))
                }
            }

            registerAdapterDataObserver(adapterDataObserver)
        }.doOnDispose { unregisterAdapterDataObserver(adapterDataObserver) }
    }
}

fun RecyclerView.checkLoadingMoreTopThreshold(): Boolean {
    return (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0
}

fun RecyclerView.checkLoadingMoreBottomThreshold(): Boolean {
    val lastVisibleItemPosition =
        (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    // With 10 items and item 9 visible this gives true; with no items both sides are -1, so it is
    // also true.
    return lastVisibleItemPosition == (layoutManager as LinearLayoutManager).itemCount - 1
}

fun RecyclerView.removeItemDecorations() {
    while (itemDecorationCount > 0) {
        removeItemDecorationAt(0)
    }
}
