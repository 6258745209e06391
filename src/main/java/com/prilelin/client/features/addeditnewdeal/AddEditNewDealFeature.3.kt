package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.domain.entities.AddressModifierType
import com.prilelin.client.domain.entities.DescriptionModifierType
import com.prilelin.client.domain.entities.EmailModifierType
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.PhoneModifierType
import com.prilelin.client.domain.entities.SocialModifierType
import com.prilelin.client.domain.entities.UrlModifierType
import io.reactivex.Observable
import kotlin.jvm.functions.Function2
import java.util.UUID

class AddEditNewDealFeature : BaseFeature<Wish, Wish, Effect, State, News> {

    /**
     * Maps each wish to effects built from the current state. Field updates work on the state's
     * field list.
     */
    class Actor : Function2<State, Wish, Observable<out Effect>> {
        
        private val interrupter = PublishRelay.create<Unit>()
        
        private fun showDealDataFields(state: State): Observable<Effect> {
            val list = mutableListOf<NewDealPipelineFieldEntity>()
            
            // Only fields of the selected pipeline are used; with no pipeline, only fields whose
            // pipelineId is null match.
            state.dataFields
                    .filter { it.pipelineId == state.pipeline?.pipelineId }
                    .map { it.members }.forEach { members ->
                        members.forEach { member ->
                            /** if dealGroup **/
                            member.group?.fields?.forEach { dealGroupField ->
                                state.dealFields[dealGroupField.field?.fieldId]?.forEach { value ->
                                    dealGroupField.field?.value = dealGroupField.field?.value?.toMutableList()?.apply {
                                        // Values are appended to whatever the field already holds,
                                        // and a null stored value becomes an empty string. With an
                                        // existing [""] and stored "a", "b", the field ends as
                                        // ["", "a", "b"].
                                        add(value.value ?: "")
                                    } ?: listOf(value.value ?: "")
                                }
                                
                                // A field with no stored values gets one empty entry, so it is
                                // still listed with a blank value.
                                if (null == dealGroupField.field?.value) {
                                    dealGroupField.field?.value = listOf("")
                                }
                                dealGroupField.field?.let { list.add(it) }
                            }
                            /** if dealField **/
                            member.field?.let { dealField ->
                                state.dealFields[dealField.field?.fieldId]?.forEach { value ->
                                    dealField.field?.value = dealField.field?.value?.toMutableList()?.apply {
                                        add(value.value ?: "")
                                    } ?: listOf(value.value ?: "")
                                }
                                if (null == dealField.field?.value) {
                                    dealField.field?.value = listOf("")
                                }
                                dealField.field?.let { list.add(it) }
                            }
                        }
                    }
            
            return Observable.just(Effect.DealDataFieldsLoaded(list))
        }
        
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            interrupter.accept(Unit)
            val fields = state.fields
                    .map {
                        if (it.fieldId == fieldId) {
                            // The matching field object is changed in place and returned, so the
                            // field in the current state changes too; only the list is new.
                            it.value = listOf(value)
                            it.isRemoved = false
                        }
                        return@map it
                    }
            
            val effect = Effect.FieldsUpdated(fields)
            // Each text change fires the interrupter before building its own stream, so an earlier
            // text-change stream still waiting to emit stops without sending its FieldsUpdated.
            // This stream emits NoEffect before its update.
            return Observable.just<Effect>(effect).takeUntil(interrupter).startWith(Effect.NoEffect)
        }
        
        private fun deleteField(fieldId: String, state: State): Observable<Effect> {
            val fields = state.fields.map {
                if (it.fieldId == fieldId) {
                    // Removal only sets a flag, and the field stays in the list; text or value
                    // changes clear it again.
                    it.isRemoved = true
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun addField(groupId: String?, state: State): Observable<Effect> {
            val fields = state.fields.toMutableList()
            // A new field copies the last field of the same group. If the group has no fields, the
            // list is returned unchanged.
            state.fields.findLast {
                it.groupId == groupId
            }?.let {
                val index = state.fields.indexOf(it)
                // An empty-group placeholder is pushed down by the new field; otherwise the field
                // goes right after the last one. For example, a group at indices 2 to 4 gets the
                // new field at 5.
                val newIndex = if (it.isEmptyGroup) index else index + 1
                val field = it.copy(
                        fieldId = UUID.randomUUID().toString(),
                        isNew = true,
                        modifier = when {
                            // Groups with modifier types start on the first constant of that type;
                            // other fields keep the copied modifier.
                            it.isPhoneGroup -> PhoneModifierType.values().first().toString()
                            it.isEmailGroup -> EmailModifierType.values().first().toString()
                            it.isAddressGroup -> AddressModifierType.values().first().toString()
                            it.isDescriptionGroup -> DescriptionModifierType.values().first().toString()
                            it.isUrlGroup -> UrlModifierType.values().first().toString()
                            else -> it.modifier
                        },
                        companyValue = if (it.isContactEmploymentField) it.emptyCompanyValue else null
                )
                
                fields.add(newIndex, field)
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun showFieldModifiers(fieldId: String, state: State): Observable<Effect> {
            val field = state.fields.firstOrNull { it.fieldId == fieldId }
            val modifiers = when {
                // An unknown field id, or a field outside these groups, shows an empty modifier
                // list.
                field == null -> emptyList()
                field.isPhoneGroup -> PhoneModifierType.values()
                        .map { it.toString() }
                field.isEmailGroup -> EmailModifierType.values()
                        .map { it.toString() }
                field.isAddressGroup -> AddressModifierType.values()
                        .map { it.toString() }
                field.isDescriptionGroup -> DescriptionModifierType.values()
                        .map { it.toString() }
                field.isUrlGroup -> UrlModifierType.values()
                        .map { it.toString() }
                field.isSocialGroup -> SocialModifierType.values()
                        .map { it.toString() }
                else -> emptyList()
            }
            return Observable.just(Effect.FieldModifiersShown(fieldId, modifiers))
        }
        
        private fun changeFieldModifier(
                modifier: String,
                state: State
        ): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    // Social fields keep the chosen modifier as their name, not in the modifier
                    // property.
                    it.fieldId == state.selectedFieldId && it.isSocialGroup -> {
                        it.fieldName = modifier
                    }
                    it.fieldId == state.selectedFieldId -> {
                        it.modifier = modifier
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideFieldModifiers(): Observable<Effect> {
            return Observable.just(Effect.FieldModifiersHidden)
        }
        
        private fun showFieldValues(
                fieldId: String,
                state: State
        ): Observable<Effect> {
            // The choices come from the field type's value list; a missing field or type gives an
            // empty list.
            val dealFieldTypeId = state.fields.firstOrNull { it.fieldId == fieldId }?.fieldType?.values?.values
            
            val values = dealFieldTypeId?.map { it.value } ?: emptyList()
            
            return Observable.just(Effect.FieldValuesShown(fieldId, values))
        }
        
        private fun changeFieldValue(
                value: String,
                state: State
        ): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        it.value = listOf(value)
                        it.isRemoved = false
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideFieldValues(): Observable<Effect> {
            return Observable.just(Effect.FieldValuesHidden)
        }
        
        private fun changeDateTimeFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        // A cleared date or time is stored as an empty string, not null.
                        it.value = listOf(value ?: "")
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun showDatePicker(fieldId: String, state: State): Observable<Effect> {
            // The picker receives the field's first value, or null when the field or value is
            // missing.
            val value = state.fields.firstOrNull { it.fieldId == fieldId }?.value?.firstOrNull()
            
            return Observable.just(Effect.DatePickerShown(fieldId, value))
        }
        
        private fun hideDatePicker(): Observable<Effect> {
            return Observable.just(Effect.DatePickerHidden)
        }
        
        private fun showTimePicker(fieldId: String, state: State): Observable<Effect> {
            val value = state.fields.firstOrNull { it.fieldId == fieldId }?.value?.firstOrNull()
            
            return Observable.just(Effect.TimePickerShown(fieldId, value))
        }
        
        private fun hideTimePicker(): Observable<Effect> {
            return Observable.just(Effect.TimePickerHidden)
        }
        
        private fun hideDateTimePicker(): Observable<Effect> {
            // Closing the combined picker emits both hide effects, date first.
            return Observable.fromArray(
                    Effect.DatePickerHidden,
                    Effect.TimePickerHidden
            )
        }
        
        private fun showUsers(fieldId: String): Observable<Effect> {
            return Observable.just(Effect.UsersShown(fieldId))
        }
        
        private fun changeUserFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        // A cleared user selection is stored as an empty string, not null.
                        it.value = listOf(value ?: "")
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideUsers(): Observable<Effect> {
            return Observable.just(Effect.UsersHidden)
        }
        
        private fun showCountries(fieldId: String): Observable<Effect> {
            return Observable.just(Effect.CountriesShown(fieldId))
        }
        
        private fun hideCountries(): Observable<Effect> {
            return Observable.just(Effect.CountriesHidden)
        }
    }
}
