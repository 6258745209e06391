/*
 * Acts as a property delegate that keeps one value and does its wiring as a side effect of
 * assignment; reading before any assignment fails, and subscriptions go to view.disposeBag.
 */
package com.prilelin.client.features.choosecontacts

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// On assignment, installs the toolbar as action bar and forwards its clicks as UI events.
class ToolbarDelegate(
    private val activity: AppCompatActivity,
    private val view: ChooseContactsView,
) : ReadWriteProperty<Any?, Any?> {

    /**
     * Stays null until the first set, which is how getValue detects an uninitialised property.
     */
    private var value: Any? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return if (value != null) value!!
        else error("Property ${property.name} should be initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        this.value = value
        // The value is stored before this cast, so a non-Toolbar assignment throws here yet
        // remains readable afterwards.
        val toolbar = value as Toolbar
        activity.setSupportActionBar(toolbar)
        toolbar
            .navigationClicks()
            .map(FunctionAdapter(BackClickedMapper))
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)
        // retry resubscribes after DoneClickedMapper throws for an unknown menu item, so later add
        // clicks still reach uiEvents; each assignment adds two more subscriptions.
        toolbar
            .itemClicks()
            .map(FunctionAdapter(DoneClickedMapper))
            .retry()
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)
    }
}
