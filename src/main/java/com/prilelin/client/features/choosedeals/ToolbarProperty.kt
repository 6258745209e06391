/*
 * Assigning a toolbar through this delegate makes it the activity's support action bar. It also
 * sends navigation and menu clicks into view.uiEvents and resets the title from view.states. Every
 * subscription goes into view.disposeBag. Reading before any assignment throws.
 */
package com.prilelin.client.features.choosedeals

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.features.choosedeals.ChooseDealsView.UiEvent
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
internal class ToolbarProperty(
    private val activity: AppCompatActivity,
    private val view: ChooseDealsView) : ReadWriteProperty<Any, Any> {
  private var value: Any? = null
  override fun getValue(thisRef: Any, property: KProperty<*>): Any {
    return value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
  }

  override fun setValue(thisRef: Any, property: KProperty<*>, value: Any) {
    this.value = value

    // The value is stored before this cast, so a non-Toolbar value is kept but then fails with
    // ClassCastException.
    val toolbar = value as Toolbar
    activity.setSupportActionBar(toolbar)
    toolbar.navigationClicks()
        .map { UiEvent.BackClicked }
        .subscribe(view.uiEvents)
        .addTo(view.disposeBag)
    // An unmapped item id throws inside map. The retry below then resubscribes, so that click is
    // dropped and later clicks still arrive.
    toolbar.itemClicks()
        .map { item ->
          when (item.itemId) {
            R.id.menuitem_search -> UiEvent.ShowSearchClicked
            R.id.menuitem_clear_search -> UiEvent.HideSearchClicked
            R.id.menuitem_add -> UiEvent.DoneClicked
            else -> throw IllegalArgumentException()
          }
        }
        .retry()
        .subscribe(view.uiEvents)
        .addTo(view.disposeBag)

    // Restore the title whenever search gets hidden
    view.states
        .map { state -> state.isSearchVisible }
        .distinctUntilChanged()
        .filter { isVisible -> !isVisible }
        .subscribe {
          // Search visibility true, true, false sets the title once. A first state with search
          // hidden also sets it.
          toolbar.setTitle(R.string.select_deals)
        }.addTo(view.disposeBag)
  }
}
