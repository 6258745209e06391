/*
 * Lists the navigation requests the deals screen can emit as one sealed hierarchy, so a Kotlin
 * when over it can cover every case. Each variant except BackClicked carries an outEventId. The
 * stage, deal and add variants come in pairs, one for the DealStageEntity models and one for the
 * NewDealStageEntity models.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity

sealed class DealsNavigationEvent : NavigationEvent {
  object BackClicked : DealsNavigationEvent()
  class ShowAllDealsByStageClicked(val stage: DealStageEntity, val filter: DealsFilterEntity, val outEventId: String) : DealsNavigationEvent()
  class ShowAllDealsByNewStageClicked(val stage: NewDealStageEntity, val filter: DealsFilterEntity, val outEventId: String) : DealsNavigationEvent()
  class ShowDealsFilterClicked(val filter: DealsFilterEntity, val outEventId: String) : DealsNavigationEvent()
  class ShowDealClicked(val deal: DealEntity, val outEventId: String) : DealsNavigationEvent()
  class ShowNewDealClicked(val deal: NewDealEntity, val outEventId: String) : DealsNavigationEvent()
  /**
   * Pipeline and stage are nullable, so this event can be raised without a preselected pipeline or
   * stage.
   */
  class AddNewDealToStageClicked(val pipeline: PipelineEntity?, val stage: DealStageEntity?, val outEventId: String) : DealsNavigationEvent()
  /**
   * Same as the previous event, but for the new pipeline and stage models.
   */
  class AddNewDealToNewStageClicked(val pipeline: NewDealPipelineEntity?, val stage: NewDealStageEntity?, val outEventId: String) : DealsNavigationEvent()
}
