/*
 * Holds one parsed change record and turns its raw before and after values into display text. Gson
 * fills the annotated fields. handleFieldType then copies fieldType and presentation from pipeline
 * field metadata and applies fixed overrides. formattedValueAfter and formattedValueBefore read
 * those two properties, plus fieldName, to pick a format, so handleFieldType has to run first.
 */
package com.prilelin.client.domain.entities

import com.google.gson.GsonBuilder
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.serialization.ActivityDetailsDeserializer
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

/**
 * Mutates the receiver and returns it. For a fields_values_change, the first pipeline field whose
 * fieldName matches supplies fieldType and presentation; with no match, both stay as they were.
 * The close-date and amount overrides below run for any change type and replace the lookup's
 * result.
 */
fun ChangeEntity.handleFieldType(fields: List<NewDealPipelineFieldEntity>) = apply {
    if (ChangeType.of(changeType) == ChangeType.FieldsValues) {
        fields.find { it.fieldName == fieldName }?.let {
            fieldType = it.fieldType
            presentation = it.presentation
        }
    }
    // Close dates get kind "datetime", a default presentation and a spaced name:
    // "expected_close_date" becomes "expected close date". Because the name is rewritten, a second
    // call no longer enters this branch.
    if (fieldName == "expected_close_date" || fieldName == "actual_close_date") {
        fieldType = DataFieldTypeEntity(fieldKind = "datetime")
        fieldName = fieldName?.replace("_", " ")
        presentation = DataFieldPresentationEntity()
    } else if (fieldName == "amount") {
        presentation = DataFieldPresentationEntity(
            numberType = "financial"
        )
    }
}

data class ChangeEntity(
    @SerializedName("change_type") val changeType: String? = null,
    @SerializedName("field_name") var fieldName: String? = null,
    @SerializedName("primary_value_after") val primaryValuesAfter: List<String>? = null,
    @SerializedName("primary_values_before") val primaryValuesBefore: List<String>? = null,
    @SerializedName("values_after") val valuesAfter: List<String>? = null,
    @SerializedName("values_before") val valuesBefore: List<String>? = null,
    var fieldType: DataFieldTypeEntity? = null,
    var presentation: DataFieldPresentationEntity? = null,
    @SerializedName("pipeline_name") val pipelineName: String? = null,
    @SerializedName("to_stage") val toStage: String? = null,
    @SerializedName("is_undo") val isUndo: Boolean? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("file_id") val fileId: String? = null,
    @SerializedName("file_name_after") val fileNameAfter: String? = null,
    @SerializedName("file_name_before") val fileNameBefore: String? = null,
    @SerializedName("activity_type") val activityType: String? = null,
    @JsonAdapter(ActivityDetailsDeserializer::class) val activity: ActivityDetailsEntity? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    @SerializedName("contact_info") val contactInfo: String? = null,
    @SerializedName("note_after") val noteAfter: String? = null,
    @SerializedName("note_before") val noteBefore: String? = null,
    @SerializedName("short_info") val shortInfo: RelatedContactEntity? = null,
    @SerializedName("tag_name_after") val tagNameAfter: String? = null,
    @SerializedName("tag_name_before") val tagNameBefore: String? = null,
    @SerializedName("body_after") val bodyAfter: String? = null,
    @SerializedName("body_before") val bodyBefore: String? = null,
    @SerializedName("note_id") val noteId: String? = null,
    @SerializedName("title_after") val titleAfter: String? = null,
    @SerializedName("title_before") val titleBefore: String? = null,
    @SerializedName("privacy_after") val privacyAfter: PrivacyEntity? = null,
    @SerializedName("privacy_before") val privacyBefore: PrivacyEntity? = null,
    @SerializedName("owner_id_after") val ownerIdAfter: String? = null,
    @SerializedName("owner_id_before") val ownerIdBefore: String? = null,
    @SerializedName("currency_after") val currencyAfter: String? = null,
    @SerializedName("currency_before") val currencyBefore: String? = null
) {
    // Formats only the first element, and returns null when valuesAfter is null or empty; users
    // turns user-id values into names.
    fun formattedValueAfter(users: List<UserEntity>): String? =
        valuesAfter?.firstOrNull()?.let { formatValue(it, users) }

    // Same as formattedValueAfter, applied to valuesBefore.
    fun formattedValueBefore(users: List<UserEntity>): String? =
        valuesBefore?.firstOrNull()?.let { formatValue(it, users) }

    // Branches are tried in order, so a number type from presentation beats the field kind. The
    // probability suffix applies only when nothing earlier matched. Number parsing is not guarded,
    // so a non-numeric value throws NumberFormatException to the caller.
    private fun formatValue(value: String, users: List<UserEntity>): String {
        val stringBuilder = StringBuilder()
        val fieldKind = DataFieldKind.fromString(fieldType?.fieldKind)
        val fieldNumberType = FieldNumberType.fromString(presentation?.numberType)
        when {
            // Drops everything after the first dot without rounding: "1234.99" becomes "1234",
            // printed as "1,234".
            fieldNumberType == FieldNumberType.Integer ->
                stringBuilder.append(NumberFormat.getInstance(Locale.US).format(BigInteger(value.substringBefore("."))))
            // US-locale NumberFormat keeps at most three fraction digits, so "1234.5678" becomes
            // "1,234.568".
            fieldNumberType == FieldNumberType.Decimal ->
                stringBuilder.append(NumberFormat.getInstance(Locale.US).format(value.toBigDecimal()))
            // Scales a stored fraction by 100, so "0.125" becomes "12.5%".
            fieldNumberType == FieldNumberType.Percentage ->
                stringBuilder.append(
                    NumberFormat.getInstance(Locale.US).format(value.toBigDecimal().multiply(BigDecimal(100f.toString()))) + "%"
                )
            // Prefixes a dollar sign and groups digits, so "2500" becomes "$2,500".
            fieldNumberType == FieldNumberType.Financial ->
                stringBuilder.append("$" + NumberFormat.getInstance(Locale.US).format(value.toBigDecimal()))
            // The value is a JSON object. Null or empty parts are skipped and the rest are joined
            // with ", " in street, city, state, country, zip order, so a city and zip alone give
            // "city, zip".
            fieldKind == DataFieldKind.Address -> {
                val gson = GsonBuilder().create()
                val address = gson.fromJson<AddressEntity>(value, AddressEntity::class.java)
                val addressList = mutableListOf<String>()
                address.street?.let { if (it.isNotEmpty()) addressList.add(it) }
                address.city?.let { if (it.isNotEmpty()) addressList.add(it) }
                address.state?.let { if (it.isNotEmpty()) addressList.add(it) }
                address.country?.let { if (it.isNotEmpty()) addressList.add(it) }
                address.zip?.let { if (it.isNotEmpty()) addressList.add(it) }
                stringBuilder.append(addressList.joinToString())
            }
            // An unknown user id yields an empty string, not the raw id.
            fieldKind == DataFieldKind.User -> {
                val user = users.firstOrNull { it.userId == value }
                if (user != null) stringBuilder.append(user.fullName)
            }
            // ignoreTime picks the date-only formatter. A null result becomes an empty string, and
            // a ParseException falls back to the raw value.
            fieldKind == DataFieldKind.DateTime -> {
                try {
                    val date = if (presentation?.ignoreTime == true) {
                        formatDate(value)
                    } else {
                        formatDateTime(value)
                    }
                    stringBuilder.append(date ?: "")
                } catch (e: ParseException) {
                    stringBuilder.append(value)
                }
            }
            // Reached only when no branch above matched, so "40" becomes "40%".
            fieldName == "probability" -> stringBuilder.append(value + "%")
            else -> stringBuilder.append(value)
        }
        return stringBuilder.toString()
    }
}
