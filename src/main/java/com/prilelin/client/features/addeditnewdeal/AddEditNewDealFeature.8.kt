package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * Wish fills both the wish and the action type slots of mvicore's BaseFeature, so actions use the
 * wish type itself rather than a separate type. State is one immutable data class holding both the
 * deal's form values and every picker, list and error flag, so a change to any of them produces a
 * new copied State, and one rendered State covers the whole screen.
 */
class AddEditNewDealFeature :
    BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News> {

    // Screen data and visibility flags of the add/edit deal screen.
    data class State(
        val screenType: ScreenType,
        val activityId: String?,
        val dealId: String?,
        val name: String?,
        val description: String?,
        val privacy: PrivacyEntity,
        val pipelines: List<NewDealPipelineEntity>,
        val stages: List<NewDealStageEntity>,
        val pipeline: NewDealPipelineEntity?,
        val stage: NewDealStageEntity?,
        val probability: String?,
        val pipelineId: String?,
        val amount: String?,
        val closeDate: String?,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val tags: List<TagEntity>,
        val dealFields: Map<String, List<FieldEntity>>,
        val standardFields: List<NewDealPipelineFieldEntity>,
        val isFinal: Boolean,
        val closeDatePickerVisible: Boolean,
        val isPrivacyTypesVisible: Boolean,
        val isPipelinesVisible: Boolean,
        val isStagesVisible: Boolean,
        val isProbabilitiesVisible: Boolean,
        val isNameError: Boolean,
        val backToDetails: Boolean,
        val convertWorkflow: Boolean,
        val users: List<UserEntity>,
        val countries: List<String>,
        val dataFields: List<NewDealPipelineTabEntity>,
        val fields: List<NewDealPipelineFieldEntity>,
        val selectedFieldId: String?,
        val selectedFieldDate: String?,
        val selectedFieldModifiers: List<String>,
        val selectedFieldValues: List<String>,
        val selectedCompany: ContactCompanyEntity?,
        val suggestedCompanies: List<String>,
        val suggestedCompaniesFieldId: String?,
        val fieldModifiersVisible: Boolean,
        val fieldValuesVisible: Boolean,
        val datePickerVisible: Boolean,
        val timePickerVisible: Boolean,
        val usersVisible: Boolean,
        val countriesVisible: Boolean,
        val companyPeriodDatesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )
}
