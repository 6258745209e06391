/*
 * Events the choose-pipeline screen emits for navigation: either a chosen pipeline or a back
 * press.
 */
package com.prilelin.client.features.choosepipeline

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class ChoosePipelineNavigationEvent : NavigationEvent {

    /**
     * Carries stuck and assignedTo alongside the chosen pipeline.
     */
    class PipelineChosen(val pipeline: ContactsPipelineEntity, val stuck: Boolean, val assignedTo: UserEntity?) : ChoosePipelineNavigationEvent()

    object BackClicked : ChoosePipelineNavigationEvent()

}
