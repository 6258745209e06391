/*
 * Wires the add/edit contact data page to the rest of the screen. The feature's state flows to the
 * view, the view's UI events flow back to the feature as wishes, and the feature's news flows out
 * to a shared feature as shared events. State becomes a view model whose item list has an optional
 * avatar header followed by items for the fields that are not removed, each built according to the
 * field's data kind. Primary-value choices are turned into display text per kind. The news binding
 * is made at construction, while the two view bindings are made only once setup receives a view.
 */
package com.prilelin.client.features.addeditcontact.datapage

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.google.gson.GsonBuilder
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactAvatarSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChangeDataFieldsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.entities.AddressEntity
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.News
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.Wish.*
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.UiEvent
import kotlinx.capitalizeFirst

/**
 * Binds on the lifecycle of lifecycleOwner; outEventId tags every outgoing shared event, and when
 * it is null no news produces an event.
 */
class AddEditContactDataPageBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditContactDataPageFeature,
    sharedFeature: SharedFeature,
    outEventId: String?
) : AndroidBindings<AddEditContactDataPageView>(lifecycleOwner) {

    init {
        // Made in init rather than setup, so news reaches the shared feature from construction,
        // independent of whether a view has been set up.
        binder.bind(
            feature.news to sharedFeature using { it.map(outEventId) }
        )
    }

    override fun setup(view: AddEditContactDataPageView) {
        // State-to-view and view-to-feature form a loop: UI events become wishes, wishes change
        // state, and each state is mapped again into a whole new view model.
        binder.bind(
            feature to view using { it.mapToViewModel() }
        )

        binder.bind(
            view to feature using { it.mapToWish() }
        )
    }

    /**
     * Each news case carries its own payload (attachment, contact or fields) into the matching
     * shared event; with a null outEventId every case yields null instead of an event.
     */
    private fun News.map(outEventId: String?): SharedEvent? =
        when (this) {
            is News.ContactAvatarAdded -> outEventId?.let { AddContactAvatarSharedEvent(it, attachment) }
            is News.ContactAvatarUpdated -> outEventId?.let { UpdateContactSharedEvent(it, contact) }
            is News.FieldsUpdated -> outEventId?.let { ChangeDataFieldsSharedEvent(it, fields) }
        }

    /**
     * Rebuilds the entire view model from one state snapshot, so every field here must be
     * derivable from state alone.
     */
    private fun AddEditContactDataPageFeature.State.mapToViewModel() =
        AddEditContactDataPageView.ViewModel(
            items =
                (if (isContactInfo) {
                    // The header's avatar uses the contact's avatarUrl and falls back to photoPath
                    // when the contact or its url is null, so a locally picked photo can show
                    // before a contact exists.
                    listOf(
                        AddEditContactDataPageView.AvatarFieldItem(
                            avatarUrl = contact?.avatarUrl ?: photoPath,
                            contactName = contact?.fullName.orEmpty()
                        )
                    )
                } else {
                    // Without contact info the list holds only the field items, with no avatar
                    // header.
                    emptyList()
                }) + fields
                    .filter { !it.isRemoved }
                    // Multi-valued fields are split into one item per value
                    .map { fieldEntity ->
                        when (DataFieldKind.fromString(fieldEntity.fieldType.fieldKind)) {
                            // Each kind follows the same pattern: a value list of size n gives n
                            // items, each with a copy of the entity holding just that one value,
                            // and a null value list gives one item with the entity unchanged. For
                            // example, values ["a", "b"] become two items with ["a"] and ["b"]. An
                            // empty, non-null list gives no item, because the elvis branch only
                            // runs on null.
                            DataFieldKind.ShortString ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity.copy(value = listOf(value)),
                                        true, false, false
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity,
                                        true, false, false
                                    )
                                )

                            // Same per-value split as ShortString; the three flags differ only in
                            // which one is set, and here it is the second.
                            DataFieldKind.LongString ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity.copy(value = listOf(value)),
                                        false, true, false
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity,
                                        false, true, false
                                    )
                                )

                            // Number sets only the third flag, so each of the three editable kinds
                            // sets exactly one flag.
                            DataFieldKind.Number ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity.copy(value = listOf(value)),
                                        false, false, true
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.EditableFieldItem(
                                        fieldEntity,
                                        false, false, true
                                    )
                                )

                            // Choice items take only the entity, one per value, with no extra
                            // flags.
                            DataFieldKind.Choice ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.ChoiceFieldItem(
                                        fieldEntity.copy(value = listOf(value))
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.ChoiceFieldItem(fieldEntity)
                                )

                            // Each date value gets its own date item, split the same way as the
                            // other kinds.
                            DataFieldKind.DateTime ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.DateFieldItem(fieldEntity.copy(value = listOf(value)))
                                } ?: listOf(
                                    AddEditContactDataPageView.DateFieldItem(
                                        fieldEntity
                                    )
                                )

                            // Each item holds one raw address value; for display, primary values
                            // are decoded from JSON further down.
                            DataFieldKind.Address ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.AddressFieldItem(fieldEntity.copy(value = listOf(value)))
                                } ?: listOf(AddEditContactDataPageView.AddressFieldItem(fieldEntity))

                            // A null value list still yields one checked item holding the
                            // unchanged entity.
                            DataFieldKind.Boolean ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.CheckedFieldItem(fieldEntity.copy(value = listOf(value)))
                                } ?: listOf(AddEditContactDataPageView.CheckedFieldItem(fieldEntity))

                            // The user is found by comparing the value with userId; an unmatched
                            // value or a null value list gives a null user.
                            DataFieldKind.User ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.UserFieldItem(
                                        fieldEntity.copy(value = listOf(value)),
                                        users.firstOrNull { value == it.userId }
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.UserFieldItem(
                                        fieldEntity,
                                        null
                                    )
                                )

                            // Suggestions go only to the field whose fieldId equals
                            // suggestedCompaniesFieldId; takeIf returns null for any other field
                            // and orEmpty turns it into an empty list, so only one field's items
                            // show the suggestions.
                            DataFieldKind.Employment ->
                                fieldEntity.value?.map { value ->
                                    AddEditContactDataPageView.CompanyFieldItem(
                                        fieldEntity.copy(value = listOf(value)),
                                        suggestedCompanies.takeIf { fieldEntity.fieldId == suggestedCompaniesFieldId }
                                            .orEmpty()
                                    )
                                } ?: listOf(
                                    AddEditContactDataPageView.CompanyFieldItem(
                                        fieldEntity,
                                        suggestedCompanies.takeIf { fieldEntity.fieldId == suggestedCompaniesFieldId }
                                            .orEmpty()
                                    )
                                )

                        }
                    }.flatten(),
            users = listOf(UserItem(user = null)) + users.map { UserItem(it) },
            socialProfileAvatars = socialProfileAvatars,
            fullName = contact?.fullName.orEmpty(),
            hasPhoto = !contact?.avatarUrl.isNullOrEmpty(),
            countries = countries,
            fieldModifiers = selectedFieldModifiers,
            fieldValueSelected = selectedFieldValue,
            fieldPrimaryValueSelected = selectedFieldPrimaryValue,
            fieldValues = selectedFieldValues,
            fieldPrimaryValues = selectedFieldPrimaryValues
                .map { (fieldKind, value) ->
                    FieldValueItem(
                        value = value,
                        text =
                        when (DataFieldKind.fromString(fieldKind)) {
                            // A value that formatDateTime cannot format shows as empty text rather
                            // than null.
                            DataFieldKind.DateTime ->
                                formatDateTime(value)
                                    .orEmpty()
                            // Address values are JSON and are decoded into an AddressEntity before
                            // being joined for display.
                            DataFieldKind.Address -> {
                                // A new Gson instance is built for each address value during every
                                // state mapping.
                                val address =
                                    GsonBuilder().create().fromJson(value, AddressEntity::class.java)
                                // Null parts are dropped, then empty strings, then the rest are
                                // joined with the default ", ". For example, street "Main", city
                                // null, state "", country "X" and zip "1" give "Main, X, 1".
                                listOfNotNull(
                                    address.street,
                                    address.city,
                                    address.state,
                                    address.country,
                                    address.zip
                                )
                                    .filter { it.isNotEmpty() }
                                    .joinToString()
                            }

                            // Shows the matching user's full name, or empty text when no user has
                            // this id.
                            DataFieldKind.User ->
                                users.firstOrNull { value == it.userId }?.fullName.orEmpty()

                            else -> value.capitalizeFirst()
                        },
                        isSelected = selectedFieldPrimaryValue == value
                    )
                },
            fieldModifiersVisible = fieldModifiersVisible,
            fieldValuesVisible = fieldValuesVisible,
            fieldPrimaryValuesVisible = fieldPrimaryValuesVisible,
            datePickerVisible = datePickerVisible,
            timePickerVisible = timePickerVisible,
            usersVisible = usersVisible,
            countriesVisible = countriesVisible,
            companyPeriodDatesVisible = companyPeriodDatesVisible,
            selectedCompany = selectedCompany,
            selectedField = fields.find { it.fieldId == selectedFieldId },
            changePhotoMenuVisible = changePhotoMenuVisible,
            isLoading = isLoading,
            error = error
        )

    /**
     * Maps each UI event one-to-one to a wish, copying its arguments under the same names, so a
     * new UiEvent case must get a branch here for the when to stay exhaustive.
     */
    private fun UiEvent.mapToWish() =
        when (this) {
            // Events that carry no data map to wish objects that also carry none.
            UiEvent.ChangePhotoClicked -> ShowChangePhotoMenu
            // Cancelling the photo menu only hides it and sends no other change.
            UiEvent.ChangePhotoCanceled -> HideChangePhotoMenu
            is UiEvent.UploadPhotoClicked -> ChangePhoto(registryOwner = registryOwner)
            // Removing the photo carries no data, so the feature must decide for itself which
            // avatar to clear.
            UiEvent.RemovePhotoClicked -> RemovePhoto
            is UiEvent.UpdatePhotoClicked -> UpdateAvatarFromSocialPhoto(url = url)
            is UiEvent.TextFieldChanged -> ChangeTextField(fieldId = fieldId, value = value)
            is UiEvent.ShowFieldModifiersClicked -> ShowFieldModifiers(fieldId = fieldId)
            is UiEvent.FieldModifierChanged -> ChangeFieldModifier(modifier = modifier)
            // Each Show wish that takes a fieldId has a matching argument-free Hide wish.
            UiEvent.HideFieldModifiersClicked -> HideFieldModifiers
            is UiEvent.ShowFieldValuesClicked -> ShowFieldValues(fieldId = fieldId, value = value)
            is UiEvent.FieldValueChanged -> ChangeFieldValue(value = value)
            // Hiding needs no fieldId, because the field that was opened is held in state.
            UiEvent.HideFieldValuesClicked -> HideFieldValues
            is UiEvent.AddGroupFieldClicked -> AddGroupField(groupId = groupId)
            is UiEvent.AddFieldClicked -> AddField(fieldId)
            is UiEvent.DeleteFieldClicked -> DeleteField(fieldId = fieldId)
            is UiEvent.DateTimeFieldValueChanged -> ChangeDateTimeFieldValue(value = value)
            is UiEvent.DatePickerClicked -> ShowDatePicker(fieldId = fieldId)
            // Date and time pickers are shown and hidden through separate wishes.
            UiEvent.DatePickerCanceled -> HideDatePicker
            is UiEvent.TimePickerClicked -> ShowTimePicker(fieldId = fieldId)
            // The time picker is cancelled on its own, separately from the date picker.
            UiEvent.TimePickerCanceled -> HideTimePicker
            is UiEvent.ChooseUserClicked -> ShowUsers(fieldId = fieldId)
            is UiEvent.UserFieldValueChanged -> ChangeUserFieldValue(value = value)
            // Cancelling the user chooser sends no value and only hides the list.
            UiEvent.ChooseUserCanceled -> HideUsers
            is UiEvent.ChooseCountryClicked -> ShowCountries(fieldId = fieldId)
            // Country choice works like user choice: show with a fieldId, change with a value,
            // hide with no data.
            UiEvent.ChooseCountryCanceled -> HideCountries
            is UiEvent.CountryFieldValueChanged -> ChangeCountryFieldValue(value = value)
            is UiEvent.StreetFieldValueChanged -> ChangeStreetFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.CityFieldValueChanged -> ChangeCityFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.StateFieldValueChanged -> ChangeStateFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.ZipFieldValueChanged -> ChangeZipFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.ChooseCompanyPeriodClicked -> ShowCompanyPeriodDates(
                fieldId = fieldId,
                company = company
            )
            // The period change wish carries no fieldId, so it relies on the field passed earlier
            // to ShowCompanyPeriodDates.
            UiEvent.ChooseCompanyPeriodCanceled -> HideCompanyPeriodDates
            is UiEvent.CompanyPeriodFieldValueChanged ->
                ChangeCompanyPeriodFieldValue(
                    startDate = startDate,
                    endDate = endDate,
                    isPresent = isPresent
                )
            is UiEvent.CompanyNameFieldValueChanged -> ChangeCompanyNameFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.TitleFieldValueChanged -> ChangeTitleFieldValue(
                fieldId = fieldId,
                value = value
            )
            is UiEvent.PrimaryFieldValueClicked -> ChangePrimaryCompany(fieldId = fieldId)
            is UiEvent.OnFieldFocusRequested -> ChangeOnFieldFocus(fieldId = fieldId)
            is UiEvent.ChangePrimaryFieldValueClicked -> ShowFieldPrimaryValues(fieldId = fieldId)
            is UiEvent.FieldPrimaryValueChanged -> ChangeFieldPrimaryValue(value = value)
            // Closes the primary-value chooser opened by ShowFieldPrimaryValues.
            UiEvent.HideFieldPrimaryValuesClicked -> HideFieldPrimaryValues
        }
}
