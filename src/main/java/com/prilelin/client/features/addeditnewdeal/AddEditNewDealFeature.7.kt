package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacySettingsEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * A state saved under "addEditDealState" takes priority over the constructor arguments. On
 * recreation, screenType only reaches the state through the saved copy, while the Actor still gets
 * the fresh constructor values. Wish doubles as Action through the identity mapping, so every wish
 * reaches the actor unchanged.
 */
class AddEditNewDealFeature(
    private val savedStateHandle: SavedStateHandle,
    screenType: ScreenType,
    activityId: String?,
    contactEntity: ContactEntity?,
    companyEntity: CompanyEntity?,
    dealEntity: DealEntity?,
    userEntity: UserEntity?,
    lastCreatedCompanyName: String?,
    personProfileGetInteractor: PersonProfileGetInteractor,
    companyProfileGetInteractor: CompanyProfileGetInteractor,
    pipelinesGetInteractor: NewDealPipelinesGetInteractor,
    stagesGetInteractor: NewDealStageGetInteractor,
    pipelineStageDealCreateInteractor: NewDealPipelineStageDealCreateInteractor,
    fieldTypesGetInteractor: FieldTypesGetInteractor,
    dealDeleteInteractor: DealDeleteInteractor,
    dealTemperatureGetInteractor: DealTemperatureGetInteractor,
    pipelineStageDealsModifyInteractor: NewDealPipelineStageDealsModifyInteractor,
    fieldValuesGetInteractor: FieldValuesGetInteractor,
    companySuggestGetInteractor: CompanySuggestGetInteractor,
    shouldSerializeState: Boolean,
    activityInteractor: ActivityInteractor,
    usersInteractor: UsersInteractor,
    converter: AddEditNewDealConverter
) : BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News>(
    initialState = savedStateHandle["addEditDealState"]
        ?: run { // load from constructor
            /**
             * Writing the fresh state now means a recreation before the first reduce finds it
             * under the same key and skips this branch. The key must match the read above.
             */
            if (shouldSerializeState) {
                State(screenType = screenType).also {
                    savedStateHandle["addEditDealState"] = it
                }
            } else {
                // With serialization off, nothing is stored at this point, so the next
                // construction rebuilds the state from screenType alone.
                State(screenType = screenType)
            }
        },
    wishToAction = { it },
    reducer = Reducer(savedStateHandle, shouldSerializeState),
    actor = Actor(
        screenType = screenType,
        contactEntity = contactEntity,
        companyEntity = companyEntity,
        dealEntity = dealEntity,
        userEntity = userEntity,
        lastCreatedCompanyName = lastCreatedCompanyName,
        activityId = activityId,
        personProfileGetInteractor = personProfileGetInteractor,
        companyProfileGetInteractor = companyProfileGetInteractor,
        pipelinesGetInteractor = pipelinesGetInteractor,
        stagesGetInteractor = stagesGetInteractor,
        pipelineDealCreateInteractor = pipelineStageDealCreateInteractor,
        fieldTypesGetInteractor = fieldTypesGetInteractor,
        dealDeleteInteractor = dealDeleteInteractor,
        dealTemperatureGetInteractor = dealTemperatureGetInteractor,
        pipelineDealsModifyInteractor = pipelineStageDealsModifyInteractor,
        fieldValuesGetInteractor = fieldValuesGetInteractor,
        companySuggestGetInteractor = companySuggestGetInteractor,
        activityInteractor = activityInteractor,
        usersInteractor = usersInteractor
    ),
    newsPublisher = NewsPublisher(converter),
    postProcessor = PostProcessor()
) {

    // Only screenType is set when the state is built, and every other field starts empty, null or
    // false. Because the whole object may be stored in SavedStateHandle, every field type must be
    // one the handle can hold, including nested entities and the Throwable. The visibility flags
    // are plain booleans, so nothing in this class stops several pickers from being true at once.
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val dealId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val privacy: PrivacyEntity = PrivacyEntity(PrivacySettingsEntity(), PrivacySettingsEntity()),
        val pipelines: List<NewDealPipelineEntity> = emptyList(),
        val stages: List<NewDealStageEntity> = emptyList(),
        val pipeline: NewDealPipelineEntity? = null,
        val stage: NewDealStageEntity? = null,
        val probability: String? = null,
        val pipelineId: String? = null,
        val amount: String? = null,
        val closeDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val dealFields: Map<String, List<FieldEntity>> = emptyMap(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val isFinal: Boolean = false,
        val closeDatePickerVisible: Boolean = false,
        val isPrivacyTypesVisible: Boolean = false,
        val isPipelinesVisible: Boolean = false,
        val isStagesVisible: Boolean = false,
        val isProbabilitiesVisible: Boolean = false,
        val isNameError: Boolean = false,
        val backToDetails: Boolean = false,
        val convertWorkflow: Boolean = false,
        val users: List<UserEntity> = emptyList(),
        val countries: List<String> = emptyList(),
        val dataFields: List<NewDealPipelineTabEntity> = emptyList(),
        val fields: List<NewDealPipelineFieldEntity> = emptyList(),
        val selectedFieldId: String? = null,
        val selectedFieldDate: String? = null,
        val selectedFieldModifiers: List<String> = emptyList(),
        val selectedFieldValues: List<String> = emptyList(),
        val selectedCompany: ContactCompanyEntity? = null,
        val suggestedCompanies: List<String> = emptyList(),
        val suggestedCompaniesFieldId: String? = null,
        val fieldModifiersVisible: Boolean = false,
        val fieldValuesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val countriesVisible: Boolean = false,
        val companyPeriodDatesVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

}
