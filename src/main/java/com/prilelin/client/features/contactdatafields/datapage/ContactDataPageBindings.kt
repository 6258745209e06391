/*
 * Connects one tab of the contact's data fields to its view and outputs. Feature news fans out to
 * three consumers: ContactUpdated goes to the shared bus under outEventId, and the e-mail,
 * log-call and company news go to the coordinator. Log-call news also goes to analytics as
 * AnalyticsEvent.Called. In setup the state is flattened into one row list, header first, and the
 * open choice field's values are listed for a picker. View events map one to one onto wishes.
 */
package com.prilelin.client.features.contactdatafields.datapage

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.domain.entities.DataFieldMemberEntity

class ContactDataPageBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactDataPageFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<ContactDataPageView>(lifecycleOwner) {

    init {
        // A saved field reaches the data fields screen, which passes the contact on.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactDataPageFeature.News.ContactUpdated -> UpdateContactSharedEvent(outEventId, news.contact)
                else -> null
            }
        })

        // Web address and location clicks have no branch here, so they never reach the
        // coordinator; the feature's actor handles them.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is ContactDataPageFeature.News.SendEmailClicked -> ContactDataPageNavigationEvent.SendEmailClicked(news.email)
                is ContactDataPageFeature.News.LogCallClicked -> ContactDataPageNavigationEvent.LogCallClicked(news.contact, news.phoneNumber)
                is ContactDataPageFeature.News.ShowCompanyClicked -> ContactDataPageNavigationEvent.ShowCompanyClicked(news.contactId)
                else -> null
            }
        })

        // LogCallClicked news is handled both here and by the coordinator, because both bindings
        // read the same news stream.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is ContactDataPageFeature.News.LogCallClicked -> AnalyticsEvent.Called
                else -> null
            }
        })
    }

    override fun setup(view: ContactDataPageView) {
        binder.bind(feature to view using { state ->
            // The personal and company info tabs start with the contact's header.
            val header = if (state.showAdditionalFields) {
                listOf(
                    ContactDataPageView.ContactInfoItem(
                        state.contact.recordType, state.contact.avatarUrl, state.contact.fullName, state.fields
                    )
                )
            } else emptyList()
            // Picks the open choice field by id among the current fields; if selectedFieldId is
            // null or matches no field, fieldValues is empty.
            val selectedField = state.fields.firstOrNull { it.fieldId == state.selectedFieldId }
            // For example, with a header, a text field holding ["a", "b"] and a boolean field,
            // items is the header row, row "a", row "b" and the checkbox row.
            ContactDataPageView.ViewModel(
                items = header + state.fields.flatMap { field -> fieldItems(field, state) },
                fieldValues = selectedField?.fieldType?.values?.values?.map { it.value }.orEmpty(),
                fieldValueSelected = state.selectedFieldValue,
                fieldValuesVisible = state.fieldValuesVisible
            )
        })

        // Each view event becomes exactly one wish; the value the user picked in the value list
        // becomes ChangeSelectedFieldValue, which the feature applies to the field stored as
        // selected.
        binder.bind(view to feature using { event ->
            when (event) {
                is ContactDataPageView.UiEvent.EmailClicked -> ContactDataPageFeature.Wish.SendEmail(event.email)
                is ContactDataPageView.UiEvent.PhoneNumberClicked -> ContactDataPageFeature.Wish.CallPhoneNumber(event.phoneNumber)
                is ContactDataPageView.UiEvent.WebUrlClicked -> ContactDataPageFeature.Wish.ShowWebUrl(event.webUrl)
                is ContactDataPageView.UiEvent.CompanyClicked -> ContactDataPageFeature.Wish.ShowCompany(event.contactId)
                is ContactDataPageView.UiEvent.LocationClicked -> ContactDataPageFeature.Wish.ShowLocation(event.location)
                is ContactDataPageView.UiEvent.BooleanFieldChanged -> ContactDataPageFeature.Wish.ChangeFieldValue(event.fieldId, event.value)
                is ContactDataPageView.UiEvent.ShowFieldValuesClicked -> ContactDataPageFeature.Wish.ShowFieldValues(event.fieldId, event.value)
                is ContactDataPageView.UiEvent.FieldValueChanged -> ContactDataPageFeature.Wish.ChangeSelectedFieldValue(event.value)
                ContactDataPageView.UiEvent.HideFieldValuesClicked -> ContactDataPageFeature.Wish.HideFieldValues
            }
        })
    }

    // Text and employment fields show one row per value; the others one row per field.
    private fun fieldItems(field: DataFieldMemberEntity, state: ContactDataPageFeature.State): List<ContactDataPageView.ContactDataFieldItem> =
        when (DataFieldKind.fromString(field.fieldType.fieldKind)) {
            // Checkbox and choice fields get one row that carries the whole field, including all
            // of its values.
            DataFieldKind.Boolean -> listOf(ContactDataPageView.ContactCheckedFieldItem(field))
            DataFieldKind.Choice -> listOf(ContactDataPageView.ContactChoiceFieldItem(field))
            // The row gets the user whose userId equals the field's first value, or null when the
            // value is null or empty, or no user matches.
            DataFieldKind.User -> listOf(
                ContactDataPageView.ContactUserFieldItem(field, state.users.firstOrNull { it.userId == field.value?.firstOrNull() })
            )
            // Each value becomes a copy of the field holding just that value; a null or empty
            // value gives no rows.
            DataFieldKind.Employment -> field.value.orEmpty().map { ContactDataPageView.ContactEmploymentFieldItem(field.copy(value = listOf(it))) }
            else -> field.value?.map { ContactDataPageView.ContactTextFieldItem(field.copy(value = listOf(it))) }
                ?: listOf(ContactDataPageView.ContactTextFieldItem(field))
        }
}
