/*
 * Delegated property backed by a toolbar. Assigning it installs the toolbar as the activity's
 * action bar and routes the toolbar's clicks into the view's UI events.
 */
package com.prilelin.client.features.workflowleads

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks

import io.reactivex.rxkotlin.addTo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class WorkflowLeadsViewToolbarProperty(
    private val activity: AppCompatActivity,
    private val view: WorkflowLeadsView
) : ReadWriteProperty<Any, Any> {

    /**
     * Holds the last assigned value and stays null until the first set.
     */
    private var value: Any? = null

    override operator fun getValue(thisRef: Any, property: KProperty<*>): Any {
        return value ?: error("Property ${property.name} should be initialized before get.")
    }

    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: Any) {
        this.value = value
        // The value is stored before this cast, so assigning a non-Toolbar throws
        // ClassCastException but the value can still be read back.
        activity.setSupportActionBar(value as Toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        // Subscriptions go into the view's dispose bag. Each assignment adds a fresh pair, and
        // nothing here removes earlier ones.
        value
            .navigationClicks().map(WorkflowLeadsViewFunctionAdapter(WorkflowLeadsViewBackClickMapper))
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)
        // Any other menu id makes the mapper throw. retry resubscribes, so later filter clicks
        // still arrive.
        value
            .itemClicks().map(WorkflowLeadsViewFunctionAdapter(WorkflowLeadsViewFiltersClickMapper))
            .retry()
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)
    }
}
