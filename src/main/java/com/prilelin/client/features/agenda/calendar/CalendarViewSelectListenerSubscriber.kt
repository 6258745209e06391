/*
 * Turns the calendar widget's select callback into an RxJava Observable of selected times in
 * milliseconds. Each subscription installs a listener that forwards every non-null selection,
 * whether or not it came from a click. Out-of-range selections are ignored. Disposing the
 * subscription clears the listener.
 */
package com.prilelin.client.features.agenda.calendar

import com.haibin.calendarview.Calendar

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class CalendarViewSelectListenerSubscriber(private val view: com.haibin.calendarview.CalendarView) : ObservableOnSubscribe<@JvmSuppressWildcards Long> {
    override fun subscribe(emitter: ObservableEmitter<Long>) {
        view.setOnCalendarSelectListener(object : com.haibin.calendarview.CalendarView.OnCalendarSelectListener {
            override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
                // A null calendar emits nothing, so the stream carries only real dates.
                calendar?.let {
                    emitter.onNext(it.timeInMillis)
                }
            }

            override fun onCalendarOutOfRange(calendar: Calendar?) {
                // nothing
            }
        })
        // Clearing the listener on dispose stops the widget from calling an emitter that has
        // already been disposed.
        emitter.setCancellable { view.setOnCalendarSelectListener(null) }
    }
}
