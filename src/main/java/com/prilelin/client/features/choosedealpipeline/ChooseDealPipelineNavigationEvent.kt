/*
 * Navigation events the pipeline-choice screen emits: going back, or picking an existing pipeline
 * or a new-deal pipeline. Both choice events carry onward the contact, type and outEventId given
 * at launch, and only the new-deal choice also carries the stuck flag.
 */
package com.prilelin.client.features.choosedealpipeline

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.PipelineEntity

sealed class ChooseDealPipelineNavigationEvent: NavigationEvent {
    object BackClicked : ChooseDealPipelineNavigationEvent()
    /**
     * Contact and outEventId stay nullable, as they are in the fragment's arguments.
     */
    class PipelineChosen(val pipeline: PipelineEntity, val contact: ContactEntity?, val type: ChoosePipelineType, val outEventId: String?) : ChooseDealPipelineNavigationEvent()
    class NewDealPipelineChosen(
        val pipeline: NewDealPipelineEntity,
        val contact: ContactEntity?,
        val type: ChoosePipelineType,
        val stuck: Boolean,
        val outEventId: String?
    ) : ChooseDealPipelineNavigationEvent()
}
