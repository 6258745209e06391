/*
 * Acts as a property delegate that installs an assigned toolbar as the activity's support action
 * bar. It also turns the toolbar's navigation and menu clicks into WorkflowsView UI events pushed
 * into the view's uiEvents, with each subscription added to the view's disposeBag.
 */
package com.prilelin.client.features.workflows

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ToolbarDelegate(
    private val activity: AppCompatActivity,
    private val view: WorkflowsView
) : ReadWriteProperty<Any?, Any> {

    /**
     * Holds the last assigned value; reading it before any assignment throws
     * IllegalStateException.
     */
    private var value: Any? = null

    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ) = value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: Any
    ) {

        this.value = value
        // The value is stored before this cast, so assigning a non-Toolbar keeps it but throws
        // ClassCastException before any subscription is made.
        val toolbar = value as Toolbar
        activity.setSupportActionBar(toolbar)

        toolbar.navigationClicks()
            .map { WorkflowsView.UiEvent.BackClicked }
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)

        // Only the add-to-workflow item maps to an event; any other item id throws, and retry
        // resubscribes to the clicks so later clicks still emit.
        toolbar.itemClicks()
            .map {
                when (it.itemId) {
                    R.id.menuitem_add_to_workflow -> WorkflowsView.UiEvent.AddToWorkflowClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(view.uiEvents)
            .addTo(view.disposeBag)
    }
}
