/*
 * Connects the read-only bio screen to its feature. The feature's state becomes the view's row
 * list, and the view's back event becomes a wish. The feature's back news becomes a navigation
 * event for the coordinator. The news binding is made in init, while the view bindings are made
 * only when setup receives the view.
 */
package com.prilelin.client.features.contactbio

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.ContactEntity

class ContactBioBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactBioFeature,
    coordinator: Coordinator
) : AndroidBindings<ContactBioView>(lifecycleOwner) {

    init {
        // A back click goes round through the feature: UiEvent.BackClicked, then
        // Wish.NavigateBack, then News.BackClicked, then this navigation event.
        binder.bind(feature.news to coordinator using {
            when (it) {
                ContactBioFeature.News.BackClicked -> ContactBioNavigationEvent.BackClicked
            }
        })
    }

    /**
     * A contact with no description entry gives an empty list; for example, the values "a", "" and
     * null give the single row "a".
     */
    override fun setup(view: ContactBioView) {
        // Each non-empty description value is one row, typed by its modifier.
        binder.bind(feature to view using { state ->
            ContactBioView.ViewModel(
                items = state.contact.fields[ContactEntity.FIELD_DESCRIPTION].orEmpty()
                    .filterNot { it.value.isNullOrEmpty() }
                    .map { ContactBioView.ContactBioItem(it.value.orEmpty(), it.modifier) }
            )
        })

        binder.bind(view to feature using {
            when (it) {
                ContactBioView.UiEvent.BackClicked -> ContactBioFeature.Wish.NavigateBack
            }
        })
    }
}
