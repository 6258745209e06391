/*
 * Turns each state the signals page feature emits into the view's ViewModel. The binder comes from
 * AndroidBindings and is tied to the given lifecycle owner. Each social signal entity is mapped to
 * a view item chosen by its parsed type string.
 */
package com.prilelin.client.features.socialinfo.signals.page

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.SocialSignalType

class SignalsPageBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: SignalsPageFeature
) : AndroidBindings<SignalsPageView>(lifecycleOwner) {

    override fun setup(view: SignalsPageView) {
        // The mapping lambda runs on every state emission and rebuilds the whole item list, so the
        // view always receives a full snapshot rather than a diff.
        binder.bind(feature to view using {
            SignalsPageView.ViewModel(
                items = it.socialSignals.map { entity ->
                    when(SocialSignalType.fromString(entity.type)) {
                        SocialSignalType.Birthday -> SignalsPageView.SignalBirthdayItem(entity)
                        SocialSignalType.Follow -> SignalsPageView.SignalFollowItem(entity)
                        SocialSignalType.Like, SocialSignalType.PageLike -> SignalsPageView.SignalLikeItem(entity)
                        SocialSignalType.Post, SocialSignalType.PagePost -> SignalsPageView.SignalPostItem(entity)
                        SocialSignalType.PositionChange -> SignalsPageView.SignalPositionItem(entity)
                        SocialSignalType.Mention -> SignalsPageView.SignalMentionItem(entity)
                        else -> SignalsPageView.SignalItem(entity)
                    }
                },
                isLoading = it.isLoading,
                error = it.error
            )
        })
    }
}
