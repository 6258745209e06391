/*
 * Shared list edits for editable field rows, written once over a generic field type F; the two
 * objects at the end bind F to the deal pipeline field and the contact data field by forwarding
 * each accessor to that entity's own member. Every edit maps over the list, finds rows by fieldId,
 * mutates the matching objects in place and returns a new list holding the same objects, so any
 * earlier list that holds them sees the change too. When no row matches, the result holds the same
 * rows unchanged. A null selectedFieldId matches nothing, since fieldId is never null.
 * NewDealPipelineFields also splits multi-valued deal fields into one row per value.
 */
package com.prilelin.client.domain.entities

import java.util.UUID

/**
 * The field editors (deal data fields, add/edit deal, the contact form's pages) change their lists
 * of fields the same way. The edits below are the deal data fields editor's; each one changes the
 * matching field objects in place and returns them in a new list. A field editor calls them on the
 * FieldListEditor of its kind of field, NewDealPipelineFields or DataFieldMembers, which read and
 * write a field's parts under the names the deal fields use.
 */
internal interface FieldListEditor<F> {
    /**
     * The key every edit matches on; edits never change it.
     */
    val F.fieldId: String
    var F.fieldName: String
    var F.modifier: String
    /**
     * Edits that set a value below always write a one-element list, dropping any further values
     * the row held.
     */
    var F.value: List<String>?
    var F.isRemoved: Boolean
    var F.isFocused: Boolean
    var F.address: AddressEntity?
    var F.company: ContactCompanyEntity?
    val F.fieldType: DataFieldTypeEntity
    fun F.isPhoneGroup(): Boolean
    fun F.isEmailGroup(): Boolean
    fun F.isAddressGroup(): Boolean
    fun F.isDescriptionGroup(): Boolean
    fun F.isUrlGroup(): Boolean
    fun F.isSocialGroup(): Boolean

    /**
     * Replaces the whole value list and clears isRemoved, so typing into a deleted row brings it
     * back; a row holding ["a", "b"] becomes ["x"] after changeTextField(id, "x", fields).
     */
    fun changeTextField(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.value = listOf(value)
                field.isRemoved = false
            }
            field
        }

    /**
     * Deletion only flags the field as removed. It stays in the list and keeps its position and
     * id; the deal editors pass it to the update on save with an empty value, which clears it there.
     */
    fun deleteField(fieldId: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.isRemoved = true
            }
            field
        }

    /**
     * Default modifier for a newly added row: the first constant of its group's modifier enum.
     * Branches are tried in order, so a row in more than one group takes the first match. Social
     * and other rows keep the modifier they already have.
     */
    fun newFieldModifier(dataField: F): String =
        when {
            dataField.isPhoneGroup() -> PhoneModifierType.values().first().toString()
            dataField.isEmailGroup() -> EmailModifierType.values().first().toString()
            dataField.isAddressGroup() -> AddressModifierType.values().first().toString()
            dataField.isDescriptionGroup() -> DescriptionModifierType.values().first().toString()
            dataField.isUrlGroup() -> UrlModifierType.values().first().toString()
            else -> dataField.modifier
        }

    /**
     * Modifier choices for the row with this id, as enum constant names; unknown ids and rows in
     * no listed group get an empty list. Unlike newFieldModifier, social rows get
     * SocialModifierType choices here.
     */
    fun fieldModifiers(fieldId: String, fields: List<F>): List<String> {
        val field = fields.firstOrNull { it.fieldId == fieldId }
        return when {
            field == null -> emptyList()
            field.isPhoneGroup() -> PhoneModifierType.values().map { it.toString() }
            field.isEmailGroup() -> EmailModifierType.values().map { it.toString() }
            field.isAddressGroup() -> AddressModifierType.values().map { it.toString() }
            field.isDescriptionGroup() -> DescriptionModifierType.values().map { it.toString() }
            field.isUrlGroup() -> UrlModifierType.values().map { it.toString() }
            field.isSocialGroup() -> SocialModifierType.values().map { it.toString() }
            else -> emptyList()
        }
    }

    /**
     * On a social row the chosen modifier is written to fieldName instead of modifier; a row
     * matching neither branch is returned untouched.
     */
    fun changeFieldModifier(selectedFieldId: String?, modifier: String, fields: List<F>): List<F> =
        fields.map { field ->
            when {
                field.fieldId == selectedFieldId && field.isSocialGroup() -> field.fieldName = modifier
                field.fieldId == selectedFieldId -> field.modifier = modifier
            }
            field
        }

    /**
     * Option values offered by the row's field type: one value string for each entry the type
     * holds. Empty when the id is unknown or the type holds no values.
     */
    fun fieldValues(fieldId: String, fields: List<F>): List<String> {
        val field = fields.firstOrNull { it.fieldId == fieldId }
        return field?.fieldType?.values?.values
            ?.map { it.value }
            ?: emptyList()
    }

    /**
     * Same effect as changeTextField, but with a nullable id, so a picker with no selected row
     * changes nothing.
     */
    fun changeFieldValue(selectedFieldId: String?, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == selectedFieldId) {
                field.value = listOf(value)
                field.isRemoved = false
            }
            field
        }

    /**
     * A null value is stored as [""], not as null or an empty list, and the row is un-removed.
     */
    fun changeDateTimeFieldValue(selectedFieldId: String?, value: String?, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == selectedFieldId) {
                field.value = listOf(value.orEmpty())
                field.isRemoved = false
            }
            field
        }

    /**
     * Same null handling as changeDateTimeFieldValue: a null user becomes [""].
     */
    fun changeUserFieldValue(selectedFieldId: String?, value: String?, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == selectedFieldId) {
                field.value = listOf(value.orEmpty())
                field.isRemoved = false
            }
            field
        }

    /**
     * Copies the existing address with only the country changed; a row with no address gets a new
     * AddressEntity whose other parts take the constructor defaults. Address edits leave isRemoved
     * as it is.
     */
    fun changeCountryFieldValue(selectedFieldId: String?, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == selectedFieldId) {
                 field.address = field.address?.copy(country = value) ?: AddressEntity(country = value)
            }
            field
        }

    /**
     * Same copy-or-create rule as the country edit, for the street; city, state and zip follow
     * below.
     */
    fun changeStreetFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.address = field.address?.copy(street = value) ?: AddressEntity(street = value)
            }
            field
        }

    fun changeCityFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.address = field.address?.copy(city = value) ?: AddressEntity(city = value)
            }
            field
        }

    fun changeStateFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.address = field.address?.copy(state = value) ?: AddressEntity(state = value)
            }
            field
        }

    fun changeZipFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.address = field.address?.copy(zip = value) ?: AddressEntity(zip = value)
            }
            field
        }

    /**
     * All three period values are written together, so a null startDate or endDate clears a date
     * the company already had. A row without a company gets a new one carrying only these three
     * values.
     */
    fun changeCompanyPeriodFieldValue(
        selectedFieldId: String?,
        startDate: String?,
        endDate: String?,
        isPresent: Boolean,
        fields: List<F>
    ): List<F> =
        fields.map { field ->
            if (field.fieldId == selectedFieldId) {
                field.company = field.company?.copy(
                    isPresent = isPresent,
                    startDate = startDate,
                    endDate = endDate
                ) ?: ContactCompanyEntity(isPresent = isPresent, startDate = startDate, endDate = endDate)
            }
            field
        }

    /**
     * Copy-or-create on the row's company, changing only companyName; the title edit below works
     * the same way.
     */
    fun changeCompanyNameFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.company = field.company?.copy(companyName = value) ?: ContactCompanyEntity(companyName = value)
            }
            field
        }

    fun changeTitleFieldValue(fieldId: String, value: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.company = field.company?.copy(title = value) ?: ContactCompanyEntity(title = value)
            }
            field
        }

    /**
     * The company of the given field becomes the primary one; a company of another field that was
     * primary no longer is.
     */
    fun changePrimaryCompany(fieldId: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.company = field.company?.copy(isPrimary = true) ?: ContactCompanyEntity(isPrimary = true)
            } else if (field.company?.isPrimary == true) {
                // The condition above already ensures a company is present, so this copy always
                // runs.
                field.company = field.company?.copy(isPrimary = false)
            }
            field
        }

    /**
     * Clears isFocused on the given field. The deal editors' addField also creates fields with isFocused false.
     */
    fun changeOnFieldFocus(fieldId: String, fields: List<F>): List<F> =
        fields.map { field ->
            if (field.fieldId == fieldId) {
                field.isFocused = false
            }
            field
        }
}

/**
 * Binds the editor to deal pipeline fields. Inside each forwarding accessor the name resolves to
 * the entity's own member, since a member takes precedence over an extension of the same name, so
 * the accessors do not call themselves.
 */
internal object NewDealPipelineFields : FieldListEditor<NewDealPipelineFieldEntity> {
    override val NewDealPipelineFieldEntity.fieldId get() = fieldId
    override var NewDealPipelineFieldEntity.fieldName
        get() = fieldName
        set(value) { fieldName = value }
    override var NewDealPipelineFieldEntity.modifier
        get() = modifier
        set(value) { modifier = value }
    override var NewDealPipelineFieldEntity.value
        get() = value
        set(value) { this.value = value }
    override var NewDealPipelineFieldEntity.isRemoved
        get() = isRemoved
        set(value) { isRemoved = value }
    override var NewDealPipelineFieldEntity.isFocused
        get() = isFocused
        set(value) { isFocused = value }
    /**
     * The deal field exposes address and company through getter and setter functions, which these
     * accessors call.
     */
    override var NewDealPipelineFieldEntity.address
        get() = getAddress()
        set(value) = setAddress(value)
    override var NewDealPipelineFieldEntity.company
        get() = getCompany()
        set(value) = setCompany(value)
    /**
     * Read by fieldValues for the option list.
     */
    override val NewDealPipelineFieldEntity.fieldType get() = fieldType
    override fun NewDealPipelineFieldEntity.isPhoneGroup() = isPhoneGroup()
    override fun NewDealPipelineFieldEntity.isEmailGroup() = isEmailGroup()
    override fun NewDealPipelineFieldEntity.isAddressGroup() = isAddressGroup()
    override fun NewDealPipelineFieldEntity.isDescriptionGroup() = isDescriptionGroup()
    override fun NewDealPipelineFieldEntity.isUrlGroup() = isUrlGroup()
    override fun NewDealPipelineFieldEntity.isSocialGroup() = isSocialGroup()

    /**
     * Each loaded value after a field's first becomes a row of its own, made as an added field is (a
     * new id, isAdded), so a change to one row leaves the others; the save sends them all under the
     * field's id. The field itself keeps its first value.
     */
    fun valuesAsRows(fields: List<NewDealPipelineFieldEntity>): List<NewDealPipelineFieldEntity> =
        fields.flatMap { field ->
            listOf(field) + field.value.orEmpty().drop(1).map { field.copy(fieldId = UUID.randomUUID().toString(), value = listOf(it), isAdded = true) }
                .also { field.value = field.value?.take(1) }
        }
}

/**
 * A contact field's name is its fieldName.
 */
internal object DataFieldMembers : FieldListEditor<DataFieldMemberEntity> {
    override val DataFieldMemberEntity.fieldId get() = fieldId
    /**
     * A contact field keeps its name in name, so changeFieldModifier on a social contact row
     * renames it.
     */
    override var DataFieldMemberEntity.fieldName
        get() = name
        set(value) { name = value }
    override var DataFieldMemberEntity.modifier
        get() = modifier
        set(value) { modifier = value }
    override var DataFieldMemberEntity.value
        get() = value
        set(value) { this.value = value }
    override var DataFieldMemberEntity.isRemoved
        get() = isRemoved
        set(value) { isRemoved = value }
    override var DataFieldMemberEntity.isFocused
        get() = isFocused
        set(value) { isFocused = value }
    /**
     * On contact fields address and company are plain properties, read and written directly.
     */
    override var DataFieldMemberEntity.address
        get() = address
        set(value) { address = value }
    override var DataFieldMemberEntity.company
        get() = company
        set(value) { company = value }
    /**
     * The contact field's type supplies the options that fieldValues returns.
     */
    override val DataFieldMemberEntity.fieldType get() = fieldType
    override fun DataFieldMemberEntity.isPhoneGroup() = isPhoneGroup()
    override fun DataFieldMemberEntity.isEmailGroup() = isEmailGroup()
    override fun DataFieldMemberEntity.isAddressGroup() = isAddressGroup()
    override fun DataFieldMemberEntity.isDescriptionGroup() = isDescriptionGroup()
    override fun DataFieldMemberEntity.isUrlGroup() = isUrlGroup()
    override fun DataFieldMemberEntity.isSocialGroup() = isSocialGroup()
}
