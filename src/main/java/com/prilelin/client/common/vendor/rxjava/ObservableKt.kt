package com.prilelin.client.common.vendor.rxjava

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

// Emits the error effect right away, then the clear effect after the delay.
fun <E> Observable<E>.onError(
    clearErrorEffect: E,
    delay: Long = 5000,
    errorEffect: (Throwable) -> E
): Observable<E> = this.onErrorResumeNext(Function<Throwable, Observable<E>> {
    // Every upstream error is reported to Crashlytics, then replaced by the effects; the resulting
    // stream completes after the clear effect.
    FirebaseCrashlytics.getInstance().recordException(it)
    Observable.timer(delay, TimeUnit.MILLISECONDS)
        .map { clearErrorEffect }
        .startWith(errorEffect(it))
})
