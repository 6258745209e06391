/*
 * Property delegate for the settings toolbar: assigning a Toolbar stores it, makes it the
 * activity's support action bar, and sets a back icon only when the settings view has
 * hasNavigateBack. Navigation clicks are mapped to BackClicked and sent into the view's uiEvents,
 * with the subscription added to its disposeBag.
 */
package com.prilelin.client.features.settings

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R

import io.reactivex.rxkotlin.addTo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ToolbarDelegate(
    private val activity: AppCompatActivity,
    private val settingsView: SettingsView
) : ReadWriteProperty<Any?, Toolbar> {
    private var value: Toolbar? = null

    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): Toolbar {
        // Reading before a toolbar is assigned throws instead of returning null.
        return value ?: throw IllegalStateException(
            "Property ${property.name} should be initialized before get."
        )
    }

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: Toolbar
    ) {
        this.value = value

        value.apply {
            activity.setSupportActionBar(this)
            // A null icon leaves the toolbar with no navigation button.
            navigationIcon = if (settingsView.hasNavigateBack) {
                ContextCompat.getDrawable(context, R.drawable.ic_back_blue)
            } else {
                null
            }
            navigationClicks()
                .map { SettingsView.UiEvent.BackClicked }
                .subscribe(settingsView.uiEvents)
                .addTo(settingsView.disposeBag)
        }
    }
}
