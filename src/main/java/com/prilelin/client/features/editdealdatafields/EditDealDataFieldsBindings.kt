/*
 * Connects an MVICore feature for editing deal data fields to its view, to a shared feature and to
 * a navigation coordinator. In the constructor, feature news is bound twice: a save becomes a
 * shared update event when an out event id exists, and both back and save become navigation
 * events. setup turns each feature state into a view model by expanding every non-removed field
 * group into one list item per value. It also maps each UI event from the view onto exactly one
 * feature wish.
 */
package com.prilelin.client.features.editdealdatafields

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealFieldsSharedEvent
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.AddressFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CheckedFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.ChoiceFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DateFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.EditableFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UserFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent.*
import com.prilelin.client.domain.entities.company

class EditDealDataFieldsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: EditDealDataFieldsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<EditDealDataFieldsView>(lifecycleOwner) {

    /**
     * The news bindings are made here, when the object is built, so they exist before any view is
     * attached; the state-to-view and view-to-feature bindings are added only when setup receives
     * the view.
     */
    init {
        // Only SaveFieldsClicked with a non-null out event id yields an event. Every other news
        // value, and a save when outEventId is null, maps to null, which the binder drops, so the
        // shared feature sees nothing for them.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is EditDealDataFieldsFeature.News.SaveFieldsClicked -> outEventId?.let {
                    // The event carries the out event id, not the in event id, so whoever listens
                    // for that id learns that the new deal fields were saved.
                    UpdateNewDealFieldsSharedEvent(
                        it
                    )
                }
                else -> null
            }
        })
        // This when is an expression with no else branch, so it compiles only while it covers
        // every News case. A new News case must be mapped here, unlike the shared-feature binding
        // above, which falls back to null.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                // BackClicked is matched by equality, without is, while SaveFieldsClicked is
                // matched by type.
                EditDealDataFieldsFeature.News.BackClicked -> EditDealDataFieldsNavigationEvent.BackClicked
                is EditDealDataFieldsFeature.News.SaveFieldsClicked -> EditDealDataFieldsNavigationEvent.SaveFieldsClicked
            }
        })
    }

    override fun setup(view: EditDealDataFieldsView) {
        // The view model is rebuilt from the whole state on every emission, so the item list
        // always reflects the current fields rather than being patched.
        binder.bind(feature to view using { state ->
            // Every value of a multi-value field is shown as its own item
            val groupItems = state.fields
                .filter { !it.isRemoved }
                .map { group ->
                    when (DataFieldKind.fromString(group.fieldType.fieldKind)) {
                        // For example, a group whose value is ["a", "b"] gives two items holding
                        // copies with value ["a"] and ["b"]. A null value gives one item with the
                        // group unchanged. An empty list gives no items at all, because only null
                        // reaches the fallback after ?:.
                        DataFieldKind.ShortString -> {
                            // The three booleans tell the editable item which kind it shows: only
                            // the first is true for ShortString, only the second for LongString
                            // and only the third for Number.
                            group.value?.map {
                                EditableFieldItem(group.copy(value = listOf(it)), true, false, false)
                            } ?: listOf(EditableFieldItem(group, true, false, false))
                        }
                        DataFieldKind.LongString -> {
                            group.value?.map {
                                EditableFieldItem(
                                    group.copy(value = listOf(it)),
                                    false,
                                    true,
                                    false
                                )
                            } ?: listOf(EditableFieldItem(group, false, true, false))
                        }
                        DataFieldKind.Number -> {
                            group.value?.map {
                                EditableFieldItem(
                                    group.copy(value = listOf(it)),
                                    false,
                                    false,
                                    true
                                )
                            } ?: listOf(EditableFieldItem(group, false, false, true))
                        }
                        DataFieldKind.Choice -> {
                            group.value?.map {
                                ChoiceFieldItem(group.copy(value = listOf(it)))
                            } ?: listOf(ChoiceFieldItem(group))
                        }
                        // Choice, DateTime, Address and Boolean groups follow the same
                        // split-or-fallback rule, each with its own item type and no extra data.
                        DataFieldKind.DateTime -> {
                            group.value?.map {
                                DateFieldItem(group.copy(value = listOf(it)))
                            } ?: listOf(DateFieldItem(group))
                        }
                        DataFieldKind.Address -> {
                            group.value?.map {
                                AddressFieldItem(group.copy(value = listOf(it)))
                            } ?: listOf(AddressFieldItem(group))
                        }
                        DataFieldKind.Boolean -> {
                            group.value?.map {
                                CheckedFieldItem(group.copy(value = listOf(it)))
                            } ?: listOf(CheckedFieldItem(group))
                        }
                        DataFieldKind.User -> {
                            // Each value is taken as a user id and looked up in state.users. The
                            // item gets null when no user matches, and also in the null-value
                            // fallback below.
                            group.value?.map {
                                UserFieldItem(
                                    field = group.copy(value = listOf(it)),
                                    user = state.users.find { user -> user.userId == it }
                                )
                            } ?: listOf(
                                UserFieldItem(
                                    field = group,
                                    user = null
                                )
                            )
                        }
                        DataFieldKind.Employment -> {
                            // Suggested companies go only to items of the one group whose fieldId
                            // equals suggestedCompaniesFieldId. Every value item of that group
                            // gets the same list, and items of all other groups get an empty list.
                            group.value?.map {
                                CompanyFieldItem(
                                    field = group.copy(value = listOf(it)),
                                    suggestedCompanies = if (group.fieldId == state.suggestedCompaniesFieldId) {
                                        state.suggestedCompanies
                                    } else {
                                        emptyList()
                                    }
                                )
                            } ?: listOf(
                                CompanyFieldItem(
                                    field = group,
                                    suggestedCompanies = if (group.fieldId == state.suggestedCompaniesFieldId) {
                                        state.suggestedCompanies
                                    } else {
                                        emptyList()
                                    }
                                )
                            )
                        }
                    }
                }
                .flatten()
            // Apart from items and users, every view model field is copied straight from the
            // state, so visibility flags, selections, loading and error are decided in the
            // feature, not here.
            EditDealDataFieldsView.ViewModel(
                items = groupItems,
                users = listOf(UserItem(null)) + state.users.map { user -> UserItem(user) },
                countries = state.countries,
                fieldModifiers = state.selectedFieldModifiers,
                fieldValues = state.selectedFieldValues,
                selectedFieldDate = state.selectedFieldDate,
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
        })

        // Each UI event becomes exactly one wish, with its field ids and values passed through
        // unchanged. This when is also an expression with no else, so a new UiEvent case will not
        // compile until it is mapped to a wish.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is BackClicked -> EditDealDataFieldsFeature.Wish.CloseScreen
                is SaveClicked -> EditDealDataFieldsFeature.Wish.SaveFields
                is TextFieldChanged -> EditDealDataFieldsFeature.Wish.ChangeTextField(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is ShowFieldModifiersClicked -> EditDealDataFieldsFeature.Wish.ShowFieldModifiers(
                    uiEvent.fieldId
                )
                is FieldModifierChanged -> EditDealDataFieldsFeature.Wish.ChangeFieldModifier(uiEvent.modifier)
                is HideFieldModifiersClicked -> EditDealDataFieldsFeature.Wish.HideFieldModifiers
                is ShowFieldValuesClicked -> EditDealDataFieldsFeature.Wish.ShowFieldValues(
                    fieldId = uiEvent.fieldId
                )
                is FieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeFieldValue(uiEvent.value)
                is HideFieldValuesClicked -> EditDealDataFieldsFeature.Wish.HideFieldValues
                is AddFieldClicked -> EditDealDataFieldsFeature.Wish.AddField(uiEvent.groupId)
                is DeleteFieldClicked -> EditDealDataFieldsFeature.Wish.DeleteField(uiEvent.fieldId)
                is DateTimeFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeDateTimeFieldValue(
                    value = uiEvent.value
                )
                is DatePickerClicked -> EditDealDataFieldsFeature.Wish.ShowDatePicker(uiEvent.fieldId)
                is DatePickerCanceled -> EditDealDataFieldsFeature.Wish.HideDatePicker
                is TimePickerClicked -> EditDealDataFieldsFeature.Wish.ShowTimePicker(uiEvent.fieldId)
                is TimePickerCanceled -> EditDealDataFieldsFeature.Wish.HideTimePicker
                is ChooseUserClicked -> EditDealDataFieldsFeature.Wish.ShowUsers(uiEvent.fieldId)
                is UserFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeUserFieldValue(uiEvent.value)
                is ChooseUserCanceled -> EditDealDataFieldsFeature.Wish.HideUsers
                is ChooseCountryClicked -> EditDealDataFieldsFeature.Wish.ShowCountries(uiEvent.fieldId)
                is ChooseCountryCanceled -> EditDealDataFieldsFeature.Wish.HideCountries
                is CountryFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeCountryFieldValue(uiEvent.value)
                is StreetFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeStreetFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is CityFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeCityFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is StateFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeStateFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is ZipFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeZipFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is ChooseCompanyPeriodClicked -> EditDealDataFieldsFeature.Wish.ShowCompanyPeriodDates(
                    fieldId = uiEvent.fieldId,
                    company = uiEvent.company
                )
                is ChooseCompanyPeriodCanceled -> EditDealDataFieldsFeature.Wish.HideCompanyPeriodDates
                is CompanyPeriodFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeCompanyPeriodFieldValue(
                    startDate = uiEvent.startDate,
                    endDate = uiEvent.endDate,
                    isPresent = uiEvent.isPresent
                )
                is EditDealDataFieldsView.UiEvent.CompanyNameFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeCompanyNameFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is EditDealDataFieldsView.UiEvent.TitleFieldValueChanged -> EditDealDataFieldsFeature.Wish.ChangeTitleFieldValue(
                    fieldId = uiEvent.fieldId,
                    value = uiEvent.value
                )
                is PrimaryFieldValueClicked -> EditDealDataFieldsFeature.Wish.ChangePrimaryCompany(uiEvent.fieldId)
                is OnFieldFocusRequested -> EditDealDataFieldsFeature.Wish.ChangeOnFieldFocus(uiEvent.fieldId)
            }
        })
    }
}
