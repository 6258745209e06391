/*
 * Connects the feature that adds or edits a deal to its view, to a shared event channel, to the
 * navigation coordinator and to analytics, all through the binder that AndroidBindings creates for
 * the lifecycle owner. The bindings made at construction run without a view: picks that other
 * screens send back under inEventId become wishes, and the feature's news is turned into a shared
 * saved-deal event, a navigation event and an analytics event. setup, called with a view, adds the
 * other two directions. State is mapped to the view model, and each multi-valued custom field is
 * split into one list row per value. View events are mapped back into wishes. The feature is the
 * single place state changes; this class only translates between the parts.
 */
package com.prilelin.client.features.addeditnewdeal

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.AddressFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.CheckedFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.ChoiceFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.CompanyFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.DateFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.EditableFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UserFieldItem
import com.prilelin.client.features.deals.NewDealPipelineItem
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.company

/**
 * inEventId is the channel this screen listens on, and it is attached to every picker and back
 * navigation event so that replies come back to the listener below. outEventId is optional; when
 * it is null, a saved deal is not published to the shared feature.
 */
internal class AddEditNewDealBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditNewDealFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditNewDealView>(lifecycleOwner) {

    init {
        // Only ChooseUsers, ChooseContacts and ChooseTags events are handled; any other event type
        // reaching this listener matches no branch and is ignored. For users, only the first
        // chosen user is used as the assignee, and an empty list passes null to ChangeAssignedTo.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> feature.accept(
                    AddEditNewDealFeature.Wish.ChangeAssignedTo(event.users.firstOrNull())
                )

                is ChooseContactsSharedEvent -> feature.accept(
                    AddEditNewDealFeature.Wish.ChangeRelatedContacts(event.contacts)
                )

                is ChooseTagsSharedEvent -> feature.accept(
                    AddEditNewDealFeature.Wish.ChangeTags(event.tags)
                )
            }
        }
        // The mapper returns null for every news except DealSaved, and the binder's transformer
        // drops null results, so the shared feature only ever receives the saved-deal event.
        binder.bind(feature.news to sharedFeature using { news: AddEditNewDealFeature.News ->
            when (news) {
                is AddEditNewDealFeature.News.DealSaved -> {
                    // With no outEventId the let yields null and nothing is sent; otherwise the
                    // saved deal is published under that id for whichever screen is listening on
                    // it.
                    outEventId?.let { UpdateNewDealSharedEvent(outEventId, news.deal) }
                }

                else -> null
            }
        })
        // The when has no else branch, so every news type must map to a navigation event; adding a
        // news type needs a branch here. The picker events carry the current selection plus
        // inEventId, which is how the picked results find their way back to the listener in this
        // init block. DealSaved is also consumed by the other two news bindings, and each binding
        // receives it on its own.
        binder.bind(feature.news to coordinator using { news: AddEditNewDealFeature.News ->
            when (news) {
                is AddEditNewDealFeature.News.CloseScreenClicked -> AddEditNewDealNavigationEvent.CloseScreenClicked
                is AddEditNewDealFeature.News.NavigateBackClicked -> AddEditNewDealNavigationEvent.NavigateBackClicked(
                    news.activityId,
                    inEventId
                )

                is AddEditNewDealFeature.News.DealSaved -> AddEditNewDealNavigationEvent.DealSaved(
                    news.deal.activityId,
                    inEventId
                )

                is AddEditNewDealFeature.News.ChooseUsersClicked -> AddEditNewDealNavigationEvent.ChooseUsersClicked(
                    news.users,
                    inEventId
                )

                is AddEditNewDealFeature.News.ChooseContactsClicked -> AddEditNewDealNavigationEvent.ChooseContactsClicked(
                    news.contacts,
                    inEventId
                )

                is AddEditNewDealFeature.News.ChooseTagsClicked -> AddEditNewDealNavigationEvent.ChooseTagsClicked(
                    news.tags,
                    inEventId
                )

                is AddEditNewDealFeature.News.WorkflowToDealConverted -> AddEditNewDealNavigationEvent.WorkflowToDealConverted
            }
        })
        // Analytics only cares about a save. The screen type decides the event: ScreenType.Add
        // reports a created deal, and every other screen type reports an edited one. All other
        // news maps to null and is dropped.
        binder.bind(feature.news to analyticsSender using { news: AddEditNewDealFeature.News ->
            if (news is AddEditNewDealFeature.News.DealSaved) {
                when (news.screenType) {
                    ScreenType.Add -> {
                        AnalyticsEvent.CreatedDeal(tabName = "")
                    }

                    else -> {
                        AnalyticsEvent.EditedDeal(tabName = "")
                    }
                }
            } else {
                null
            }
        })
    }

    /**
     * Called once a view is available; both bindings made here live in the same lifecycle-scoped
     * binder as those made in init.
     */
    override fun setup(view: AddEditNewDealView) {
        // Nullable text values such as name, description, amount and close date become empty
        // strings so the view never gets null text. The user list is prefixed with UserItem(null),
        // so the picker always offers an entry with no user before the real users; two users in
        // state give three items. Save is available only when the name is non-null and non-empty,
        // and a name of spaces still counts. Fields marked removed are left out before any rows
        // are built.
        binder.bind(
            feature to view using { state: AddEditNewDealFeature.State ->
                AddEditNewDealView.ViewModel(
                    name = state.name ?: "",
                    description = state.description ?: "",
                    privacy = state.privacy.privacyType,
                    pipelines = state.pipelines.map { NewDealPipelineItem(it) },
                    stages = state.stages,
                    pipeline = state.pipeline,
                    stage = state.stage,
                    probability = state.probability,
                    amount = state.amount ?: "",
                    closeDate = state.closeDate ?: "",
                    assignedTo = state.assignedTo,
                    relatedContacts = state.relatedContacts,
                    tags = state.tags,
                    users = listOf(UserItem(null)) + state.users.map { UserItem(it) },
                    fieldItems = state.fields.filter { !it.isRemoved }
                        .flatMap { field ->
                            val fieldKind = DataFieldKind.fromString(field.fieldType.fieldKind)
                            // The when is an expression inside flatMap, so it must cover every
                            // DataFieldKind, and each branch returns a list that is flattened into
                            // the row list. All branches follow one pattern. A field whose value
                            // is ["a", "b"] yields two rows, each holding a copy of the field with
                            // a single value. A null value yields one row with the field
                            // unchanged. A non-null empty list yields no row at all, because map
                            // returns empty and the elvis fallback does not apply.
                            when (fieldKind) {
                                // Short strings, long strings and numbers share EditableFieldItem;
                                // only the flag passed (isShortText, isLongText or isDigit) tells
                                // the row which kind of input it holds.
                                DataFieldKind.ShortString -> {
                                    field.value?.map {
                                        EditableFieldItem(field.copy(value = listOf(it)), isShortText = true)
                                    } ?: listOf(
                                        EditableFieldItem(field, isShortText = true)
                                    )
                                }

                                DataFieldKind.LongString -> {
                                    field.value?.map {
                                        EditableFieldItem(field.copy(value = listOf(it)), isLongText = true)
                                    } ?: listOf(
                                        EditableFieldItem(field, isLongText = true)
                                    )
                                }

                                DataFieldKind.Number -> {
                                    field.value?.map {
                                        EditableFieldItem(field.copy(value = listOf(it)), isDigit = true)
                                    } ?: listOf(
                                        EditableFieldItem(field, isDigit = true)
                                    )
                                }

                                // Choice rows carry only the field; the options come from the
                                // fieldValues list that is mapped further down.
                                DataFieldKind.Choice -> {
                                    field.value?.map {
                                        ChoiceFieldItem(field.copy(value = listOf(it)))
                                    } ?: listOf(
                                        ChoiceFieldItem(field)
                                    )
                                }

                                // Date-time rows carry only the field; whether a date or time
                                // picker is open comes from the separate datePickerVisible and
                                // timePickerVisible flags.
                                DataFieldKind.DateTime -> {
                                    field.value?.map {
                                        DateFieldItem(field.copy(value = listOf(it)))
                                    } ?: listOf(
                                        DateFieldItem(field)
                                    )
                                }

                                // Address rows, like choice and date rows, get no extra data;
                                // countries for the address picker travel in the view model's
                                // countries list.
                                DataFieldKind.Address -> {
                                    field.value?.map {
                                        AddressFieldItem(
                                            field.copy(value = listOf(it)),

                                            )
                                    } ?: listOf(
                                        AddressFieldItem(field)
                                    )
                                }

                                // Boolean rows hold one value each, so a field with several stored
                                // values shows several check rows.
                                DataFieldKind.Boolean -> {
                                    field.value?.map {
                                        CheckedFieldItem(field.copy(value = listOf(it)))
                                    } ?: listOf(
                                        CheckedFieldItem(field)
                                    )
                                }

                                // Each value is treated as a user id and looked up in state.users,
                                // and the first match goes on the row. For values ["u1", "u9"]
                                // with only u1 loaded, the first row gets that user and the second
                                // gets null.
                                DataFieldKind.User -> {
                                    field.value?.map { value ->
                                        val updatedField = field.copy(value = listOf(value))

                                        UserFieldItem(
                                            updatedField,
                                            state.users.firstOrNull { it.userId == value })
                                    } ?: listOf(
                                        UserFieldItem(field, null)
                                    )
                                }

                                // Company suggestions go only to the field whose fieldId equals
                                // suggestedCompaniesFieldId; every other employment field gets an
                                // empty list. Every value row of the matching field receives the
                                // same suggestion list, and the null-value fallback row gets it
                                // too.
                                DataFieldKind.Employment -> {
                                    field.value?.map {
                                        CompanyFieldItem(
                                            field.copy(value = listOf(it)),
                                            if (field.fieldId == state.suggestedCompaniesFieldId) state.suggestedCompanies else listOf()
                                        )
                                    } ?: listOf(
                                        CompanyFieldItem(
                                            field,
                                            if (field.fieldId == state.suggestedCompaniesFieldId) state.suggestedCompanies else listOf()
                                        )
                                    )
                                }
                            }
                        },
                    countries = state.countries,
                    fieldModifiers = state.selectedFieldModifiers,
                    fieldValues = state.selectedFieldValues,
                    selectedFieldDate = state.selectedFieldDate,
                    closeDatePickerVisible = state.closeDatePickerVisible,
                    isPrivacyTypesVisible = state.isPrivacyTypesVisible,
                    isPipelinesVisible = state.isPipelinesVisible,
                    isStagesVisible = state.isStagesVisible,
                    isProbabilitiesVisible = state.isProbabilitiesVisible,
                    isSaveAvailable = state.name.isNullOrEmpty().not(),
                    fieldModifiersVisible = state.fieldModifiersVisible,
                    fieldValuesVisible = state.fieldValuesVisible,
                    datePickerVisible = state.datePickerVisible,
                    timePickerVisible = state.timePickerVisible,
                    usersVisible = state.usersVisible,
                    countriesVisible = state.countriesVisible,
                    companyPeriodDatesVisible = state.companyPeriodDatesVisible,
                    selectedCompany = state.selectedCompany,
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )
        // Maps each view event to one wish. Like the news mapping, the when has no else branch, so
        // a new UiEvent type needs a branch here. Events without data are matched as objects by
        // equality, and events with data are matched with is and copy their fields into the wish.
        binder.bind(
            view to feature using { uiEvent: AddEditNewDealView.UiEvent ->
                when (uiEvent) {
                    is AddEditNewDealView.UiEvent.NameChanged -> AddEditNewDealFeature.Wish.ChangeName(uiEvent.name)
                    is AddEditNewDealView.UiEvent.DescriptionChanged -> AddEditNewDealFeature.Wish.ChangeDescription(
                        uiEvent.description
                    )

                    is AddEditNewDealView.UiEvent.PrivacyChanged -> AddEditNewDealFeature.Wish.ChangePrivacy(uiEvent.privacy)
                    is AddEditNewDealView.UiEvent.PipelineChanged -> AddEditNewDealFeature.Wish.ChangePipeline(
                        uiEvent.pipeline
                    )

                    is AddEditNewDealView.UiEvent.StageChanged -> AddEditNewDealFeature.Wish.ChangeStage(uiEvent.stage)
                    is AddEditNewDealView.UiEvent.ProbabilityChanged -> AddEditNewDealFeature.Wish.ChangeProbability(
                        uiEvent.probability
                    )

                    is AddEditNewDealView.UiEvent.AmountChanged -> AddEditNewDealFeature.Wish.ChangeAmount(uiEvent.amount)
                    is AddEditNewDealView.UiEvent.CloseDateChanged -> AddEditNewDealFeature.Wish.ChangeCloseDate(
                        uiEvent.date
                    )

                    is AddEditNewDealView.UiEvent.TextFieldChanged -> AddEditNewDealFeature.Wish.ChangeTextField(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    // Opening and closing a picker are separate events, each mapped to its own
                    // Show or Hide wish. What the view sees afterwards comes back through the
                    // visibility fields of the state mapping above.
                    AddEditNewDealView.UiEvent.PrivacyTypeClicked -> AddEditNewDealFeature.Wish.ShowPrivacyTypes
                    AddEditNewDealView.UiEvent.PrivateTypesHidden -> AddEditNewDealFeature.Wish.HidePrivacyTypes
                    AddEditNewDealView.UiEvent.PipelineClicked -> AddEditNewDealFeature.Wish.ShowPipelines
                    AddEditNewDealView.UiEvent.PipelinesHidden -> AddEditNewDealFeature.Wish.HidePipelines
                    AddEditNewDealView.UiEvent.StageClicked -> AddEditNewDealFeature.Wish.ShowStages
                    AddEditNewDealView.UiEvent.StagesHidden -> AddEditNewDealFeature.Wish.HideStages
                    AddEditNewDealView.UiEvent.ProbabilityClicked -> AddEditNewDealFeature.Wish.ShowProbabilities
                    AddEditNewDealView.UiEvent.ProbabilitiesHidden -> AddEditNewDealFeature.Wish.HideProbabilities
                    // The assignee picker opens with ShowUsers, while a user field opens with
                    // ShowFieldUsers and its id. Cancelling either one sends the same HideUsers
                    // wish, shown further down.
                    AddEditNewDealView.UiEvent.AssignedToClicked -> AddEditNewDealFeature.Wish.ShowUsers
                    AddEditNewDealView.UiEvent.CloseDateClicked -> AddEditNewDealFeature.Wish.ShowCalendar
                    AddEditNewDealView.UiEvent.CloseDateCanceled -> AddEditNewDealFeature.Wish.HideCalendar
                    // Unlike the pickers above, related contacts and tags have no hide event in
                    // this mapping; their picks come back as shared events to the listener in
                    // init.
                    AddEditNewDealView.UiEvent.RelatedContactsClicked -> AddEditNewDealFeature.Wish.ShowRelatedContacts
                    AddEditNewDealView.UiEvent.TagsClicked -> AddEditNewDealFeature.Wish.ShowTags

                    is AddEditNewDealView.UiEvent.ShowFieldModifiersClicked -> AddEditNewDealFeature.Wish.ShowFieldModifiers(
                        uiEvent.fieldId
                    )

                    is AddEditNewDealView.UiEvent.FieldModifierChanged -> AddEditNewDealFeature.Wish.ChangeFieldModifier(
                        uiEvent.modifier
                    )

                    is AddEditNewDealView.UiEvent.ShowFieldValuesClicked -> AddEditNewDealFeature.Wish.ShowFieldValues(
                        uiEvent.fieldId
                    )

                    is AddEditNewDealView.UiEvent.FieldValueChanged -> AddEditNewDealFeature.Wish.ChangeFieldValue(
                        uiEvent.value
                    )

                    // Hiding the modifier and value lists takes no field id, whichever field
                    // opened them.
                    AddEditNewDealView.UiEvent.HideFieldModifiersClicked -> AddEditNewDealFeature.Wish.HideFieldModifiers
                    AddEditNewDealView.UiEvent.HideFieldValuesClicked -> AddEditNewDealFeature.Wish.HideFieldValues
                    is AddEditNewDealView.UiEvent.AddFieldClicked -> AddEditNewDealFeature.Wish.AddField(uiEvent.groupId)
                    is AddEditNewDealView.UiEvent.DeleteFieldClicked -> AddEditNewDealFeature.Wish.DeleteField(uiEvent.fieldId)
                    is AddEditNewDealView.UiEvent.DateTimeFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeDateTimeFieldValue(
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.DatePickerClicked -> AddEditNewDealFeature.Wish.ShowDatePicker(uiEvent.fieldId)
                    // The date and time pickers are opened separately per field, and each has its
                    // own cancel mapped to a Hide wish with no id.
                    AddEditNewDealView.UiEvent.DatePickerCanceled -> AddEditNewDealFeature.Wish.HideDatePicker
                    is AddEditNewDealView.UiEvent.TimePickerClicked -> AddEditNewDealFeature.Wish.ShowTimePicker(uiEvent.fieldId)
                    AddEditNewDealView.UiEvent.TimePickerCanceled -> AddEditNewDealFeature.Wish.HideTimePicker
                    is AddEditNewDealView.UiEvent.ChooseUserClicked -> AddEditNewDealFeature.Wish.ShowFieldUsers(uiEvent.fieldId)
                    is AddEditNewDealView.UiEvent.UserFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeUserFieldValue(
                        uiEvent.value
                    )

                    // Shared cancel for both the assignee picker and the user-field picker.
                    AddEditNewDealView.UiEvent.ChooseUserCanceled -> AddEditNewDealFeature.Wish.HideUsers
                    is AddEditNewDealView.UiEvent.ChooseCountryClicked -> AddEditNewDealFeature.Wish.ShowCountries(
                        uiEvent.fieldId
                    )

                    // Cancelling the country list needs no field; a picked country, like the user
                    // value, carries only the value.
                    AddEditNewDealView.UiEvent.ChooseCountryCanceled -> AddEditNewDealFeature.Wish.HideCountries
                    is AddEditNewDealView.UiEvent.CountryFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeCountryFieldValue(
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.StreetFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeStreetFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.CityFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeCityFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.StateFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeStateFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.ZipFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeZipFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.ChooseCompanyPeriodClicked -> AddEditNewDealFeature.Wish.ShowCompanyPeriodDates(
                        uiEvent.fieldId,
                        uiEvent.company
                    )

                    // Closing the period picker sends no data, matching the other cancel events.
                    AddEditNewDealView.UiEvent.ChooseCompanyPeriodCanceled -> AddEditNewDealFeature.Wish.HideCompanyPeriodDates

                    is AddEditNewDealView.UiEvent.CompanyPeriodFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeCompanyPeriodFieldValue(
                        uiEvent.startDate,
                        uiEvent.endDate,
                        uiEvent.isPresent
                    )

                    is AddEditNewDealView.UiEvent.CompanyNameFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeCompanyNameFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.TitleFieldValueChanged -> AddEditNewDealFeature.Wish.ChangeTitleFieldValue(
                        uiEvent.fieldId,
                        uiEvent.value
                    )

                    is AddEditNewDealView.UiEvent.PrimaryFieldValueClicked -> AddEditNewDealFeature.Wish.ChangePrimaryCompany(
                        uiEvent.fieldId
                    )

                    // Back asks the feature to close the screen rather than navigating directly;
                    // navigation happens only through the news mapped to the coordinator in init.
                    // Save triggers SaveDeal, and its DealSaved news then drives the shared event,
                    // navigation and analytics bindings.
                    AddEditNewDealView.UiEvent.BackClicked -> AddEditNewDealFeature.Wish.CloseScreen
                    AddEditNewDealView.UiEvent.SaveClicked -> AddEditNewDealFeature.Wish.SaveDeal
                    is AddEditNewDealView.UiEvent.OnFieldFocusRequested -> AddEditNewDealFeature.Wish.ChangeOnFieldFocus(
                        uiEvent.fieldId
                    )
                }
            }
        )
    }
}
