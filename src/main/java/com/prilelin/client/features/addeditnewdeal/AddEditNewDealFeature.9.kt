package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * Wish serves as both the wish and the action type, and wishToAction = { it } passes each wish
 * through unchanged. The actor therefore receives the same objects the view sends.
 */
class AddEditNewDealFeature : BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News>(
    initialState = State(),
    bootstrapper = BootstrapperImpl(),
    wishToAction = { it },
    actor = ActorImpl(),
    reducer = ReducerImpl(),
    newsPublisher = NewsPublisherImpl()
) {

    // Sealed, so any exhaustive `when` over Wish must be extended whenever a subclass is added.
    // Payload-free wishes are singletons, while the payload wishes are plain classes rather than
    // data classes, so two wishes carrying equal values never compare equal.
    sealed class Wish {

        object CloseScreen : Wish()

        object LoadDeal : Wish()

        object LoadDealFields : Wish()

        object LoadPipelines : Wish()

        object SaveDeal : Wish()

        object ShowDealDataFields : Wish()

        object ShowRelatedContacts : Wish()

        object ShowTags : Wish()

        object ShowPipelines : Wish()

        object HidePipelines : Wish()

        object LoadCurrentUser : Wish()

        object LoadUsers : Wish()

        object ShowUsers : Wish()

        object HideUsers : Wish()

        object ShowStages : Wish()

        object HideStages : Wish()

        object ShowProbabilities : Wish()

        object HideProbabilities : Wish()

        object ShowPrivacyTypes : Wish()

        object HidePrivacyTypes : Wish()

        object ShowCalendar : Wish()

        object HideCalendar : Wish()

        class AddField(val groupId: String) : Wish()

        class DeleteField(val fieldId: String) : Wish()

        class ChangeOnFieldFocus(val fieldId: String) : Wish()

        class ChangePipeline(val pipeline: NewDealPipelineEntity) : Wish()

        class SearchCompanySuggestions(val fieldId: String, val query: String) : Wish()

        class ChangePrimaryCompany(val fieldId: String) : Wish()

        class ChangeCompanyNameFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeTitleFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeTextField(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ShowCountries(val fieldId: String) : Wish()

        object HideCountries : Wish()

        class ChangeZipFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeCityFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeStateFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeStreetFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ShowTimePicker(val fieldId: String) : Wish()

        /**
         * Carries no fieldId, unlike ShowTimePicker and ShowDatePicker, so the wish itself does
         * not say which field it changes. A null value is allowed.
         */
        class ChangeDateTimeFieldValue(val value: String?) : Wish()

        object HideTimePicker : Wish()

        class ShowDatePicker(val fieldId: String) : Wish()

        object HideDatePicker : Wish()

        class ShowFieldValues(val fieldId: String) : Wish()

        /**
         * Has no fieldId, so the field it targets is not part of the wish.
         */
        class ChangeFieldValue(val value: String) : Wish()

        class ChangeCountryFieldValue(val value: String) : Wish()

        object HideFieldValues : Wish()

        class ShowFieldUsers(val fieldId: String) : Wish()

        class ChangeUserFieldValue(val value: String?) : Wish()

        class ShowFieldModifiers(val fieldId: String) : Wish()

        class ChangeFieldModifier(val modifier: String) : Wish()

        object HideFieldModifiers : Wish()

        /**
         * The company may be null.
         */
        class ShowCompanyPeriodDates(
            val fieldId: String,
            val company: ContactCompanyEntity?
        ) : Wish()

        /**
         * Both dates may be null, and isPresent is passed alongside them.
         */
        class ChangeCompanyPeriodFieldValue(
            val startDate: String?,
            val endDate: String?,
            val isPresent: Boolean
        ) : Wish()

        object HideCompanyPeriodDates : Wish()

        object HideDateTimePicker : Wish()

        class ChangeName(val name: String) : Wish()

        class ChangeStage(val stage: NewDealStageEntity) : Wish()

        /**
         * A null probability is allowed.
         */
        class ChangeProbability(val probability: String?) : Wish()

        class ChangeAmount(val amount: String) : Wish()

        class ChangeCloseDate(val date: String) : Wish()

        class ChangeDescription(val description: String) : Wish()

        /**
         * A null user is allowed.
         */
        class ChangeAssignedTo(val user: UserEntity?) : Wish()

        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()

        class ChangePrivacy(val privacy: PrivacyType) : Wish()
    }

}
