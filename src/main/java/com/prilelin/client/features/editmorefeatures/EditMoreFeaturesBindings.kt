/*
 * Wires the edit-more-features screen with the MVICore binder in three directions: feature news to
 * the coordinator as navigation events, feature state to the view as a view model, and view UI
 * events back to the feature as wishes. The news binding is made once at construction, while the
 * state and UI-event bindings are made in setup, which receives the view.
 */
package com.prilelin.client.features.editmorefeatures

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class EditMoreFeaturesBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: EditMoreFeaturesFeature,
    coordinator: Coordinator
) : AndroidBindings<EditMoreFeaturesView>(lifecycleOwner) {

    init {
        // Made in init, independent of any view, so it does not wait for setup to be called.
        binder.bind(
            feature.news to coordinator using { news ->
                when (news) {
                    EditMoreFeaturesFeature.News.BackClicked -> EditMoreFeaturesNavigationEvent.BackClicked
                    EditMoreFeaturesFeature.News.SaveClicked -> EditMoreFeaturesNavigationEvent.SaveClicked
                }
            }
        )
    }

    override fun setup(view: EditMoreFeaturesView) = with(binder) {
        bind(feature to view using { state ->

            val mainItems = state
                .mainNavigationItems
                .map { nimbleNavigationItem ->
                    EditMoreFeaturesView.FeatureItem(nimbleNavigationItem.name, nimbleNavigationItem, FeatureItemType.Main)
                }

            val otherItems = state
                .otherNavigationItems
                .map { nimbleNavigationItem ->
                    EditMoreFeaturesView.FeatureItem(nimbleNavigationItem.name, nimbleNavigationItem, FeatureItemType.More)
                }

            val separatorMain = EditMoreFeaturesView.HeaderItem("Main", FeatureItemType.Main)
            val separatorOther = EditMoreFeaturesView.HeaderItem("More", FeatureItemType.More)

            // The flat list puts the More header and its items first, then the Main header and its
            // items; with one other item and two main items it is [More header, other, Main
            // header, main, main].
            EditMoreFeaturesView.ViewModel(
                listOf(separatorOther) + otherItems + listOf(separatorMain) + mainItems,
                state.isLoading,
                state.error
            )
        })

        // Each UI event maps to one wish; NavigationItemsUpdated carries both reordered lists into
        // UpdateNavigationItems.
        bind(view to feature using { uiEvent ->
            when (uiEvent) {
                EditMoreFeaturesView.UiEvent.BackClicked -> EditMoreFeaturesFeature.Wish.NavigateBack
                EditMoreFeaturesView.UiEvent.SaveClicked -> EditMoreFeaturesFeature.Wish.SaveNavigationItems
                is EditMoreFeaturesView.UiEvent.NavigationItemsUpdated -> EditMoreFeaturesFeature.Wish.UpdateNavigationItems(uiEvent.mainItems, uiEvent.otherItems)
            }
        })
    }

}
