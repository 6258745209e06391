/*
 * Wires the share-via-promotion feature to its view, the shared feature and the coordinator.
 * Bindings made in init route the feature's news: each close news becomes a ScreenClosed
 * navigation event, and only the stop-reminding close also sends a visibility event tagged with
 * outEventId to the shared feature. setup maps feature state into the view model and each UI event
 * to one wish. A click therefore travels from the view to a wish, then to news, and on to the
 * coordinator.
 */
package com.prilelin.client.features.shareviapromotion

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateShareViaPromotionVisibilitySharedEvent

class ShareViaPromotionBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ShareViaPromotionFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ShareViaPromotionView>(lifecycleOwner) {
    init {
        // A null result is dropped by the binder, so a plain close sends nothing to the shared
        // feature.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                ShareViaPromotionFeature.News.ScreenClosed -> null
                ShareViaPromotionFeature.News.ScreenClosedWithStopReminding -> {
                    UpdateShareViaPromotionVisibilitySharedEvent(outEventId)
                }
            }
        })

        // Both close variants navigate the same way; the difference between them only reaches the
        // shared feature above.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                ShareViaPromotionFeature.News.ScreenClosed -> ShareViaPromotionNavigationEvent.ScreenClosed
                ShareViaPromotionFeature.News.ScreenClosedWithStopReminding -> ShareViaPromotionNavigationEvent.ScreenClosed
            }
        })
    }

    override fun setup(view: ShareViaPromotionView) {
        // Each text and image is wrapped one-to-one in an item, keeping list order; video
        // visibility and link pass through unchanged.
        binder.bind(feature to view using { state ->
            ShareViaPromotionView.ViewModel(
                textItems = state.texts.map { text ->
                    ShareViaPromotionView.PromotionTextItem(text)
                },
                imageItems = state.images.map { image ->
                    ShareViaPromotionView.PromotionImageItem(image)
                },
                promotionVideoVisible = state.promotionVideoVisible,
                promotionVideoLink = state.videoLink
            )
        })

        binder.bind(view to feature using { viewEvent ->
            when (viewEvent) {
                ShareViaPromotionView.UiEvent.CloseScreenClicked -> ShareViaPromotionFeature.Wish.CloseScreen
                ShareViaPromotionView.UiEvent.StopRemindingClicked -> ShareViaPromotionFeature.Wish.StopReminding
                ShareViaPromotionView.UiEvent.ShowVideoClicked -> ShareViaPromotionFeature.Wish.ShowVideo
                ShareViaPromotionView.UiEvent.HideVideoClicked -> ShareViaPromotionFeature.Wish.HideVideo
            }
        })
    }
}
