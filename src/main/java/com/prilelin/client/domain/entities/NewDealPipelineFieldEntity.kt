/*
 * Holds one deal-pipeline field as read from JSON by Gson and passed between Android components as
 * a Parcelable, together with UI state such as group details and the added, removed, empty-group
 * and focused flags. The data lives in value as a list of strings, and the reading methods look
 * only at its first entry. Address and company fields store that entry as a JSON object.
 * getParsedValue formats numbers by the presentation's number type and otherwise falls back to
 * getFormattedValue, which turns a stored address into one readable line.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

@Parcelize
data class NewDealPipelineFieldEntity(

    @SerializedName("field_name")
    var fieldName: String,

    @SerializedName("field_id")
    val fieldId: String,

    @SerializedName("field_type")
    val fieldType: DataFieldTypeEntity,

    @SerializedName("modifier")
    var modifier: String = "",

    @SerializedName("multiples")
    val multiples: Boolean = false,

    @SerializedName("available_actions")
    val availableActions: String? = null,

    @SerializedName("presentation")
    val presentation: DataFieldPresentationEntity? = null,

    var value: List<String>?,

    var groupId: String? = null,

    var groupName: String? = null,

    var groupLogoId: String? = null,

    var isAdded: Boolean = false,

    var isRemoved: Boolean = false,

    var isEmptyGroup: Boolean = false,

    var isFocused: Boolean = false

) : Parcelable {
    /**
     * Address-kind fields are decoded from JSON and their non-empty parts joined; every other kind
     * returns the first value unchanged, or an empty string when there is none.
     */
    fun getFormattedValue(): String {
        val builder = StringBuilder()

        when (DataFieldKind.fromString(fieldType.fieldKind)) {
            DataFieldKind.Address -> {
                value?.firstOrNull()?.let { json ->
                    val address: AddressEntity = getAddress() ?: return@let
                    val list = arrayListOf<String>()
                    address.street?.let { if (it.isNotEmpty()) list.add(it) }
                    address.city?.let { if (it.isNotEmpty()) list.add(it) }
                    address.state?.let { if (it.isNotEmpty()) list.add(it) }
                    address.country?.let { if (it.isNotEmpty()) list.add(it) }
                    address.zip?.let { if (it.isNotEmpty()) list.add(it) }
                    // joinToString's default separator is ", ", so street "1 Main St", city
                    // "Springfield" and an empty state give "1 Main St, Springfield".
                    builder.append(list.joinToString(prefix = "", postfix = "", transform = null))
                }
            }
            else -> {
                builder.append(value?.firstOrNull() ?: "")
            }
        }

        return builder.toString()
    }

    /**
     * Returns "" when value is null or has no entries, and the entry itself when it is empty; the
     * numeric branches need numeric text, since BigInteger and BigDecimal throw
     * NumberFormatException otherwise.
     */
    fun getParsedValue(): String {
        return value?.firstOrNull()?.let { value ->
            if (value.isNotEmpty()) {
                when (FieldNumberType.fromString(presentation?.numberType)) {
                    FieldNumberType.Integer -> {
                        // Text after the first dot is dropped, not rounded: "1234.99" becomes
                        // "1,234".
                        NumberFormat.getInstance(Locale.US).format(BigInteger(value.substringBefore(".")))
                    }
                    FieldNumberType.Decimal -> {
                        // NumberFormat keeps at most three fraction digits by default, so
                        // "1234.5678" shows as "1,234.568".
                        NumberFormat.getInstance(Locale.US).format(BigDecimal(value))
                    }
                    FieldNumberType.Percentage -> {
                        // The stored value is a fraction: "0.25" times 100.0 formats as "25%".
                        NumberFormat.getInstance(Locale.US).format(BigDecimal(value).multiply(100f.toString().toBigDecimal())) + "%"
                    }
                    FieldNumberType.Financial -> {
                        "$${NumberFormat.getInstance(Locale.US).format(BigDecimal(value))}"
                    }
                    else -> getFormattedValue()
                }
            } else {
                value
            }
        } ?: ""
    }

    /**
     * Only the first entry is parsed, and only JsonSyntaxException is caught.
     */
    fun getAddress(): AddressEntity? {
        return try {
            GsonBuilder().create().fromJson(value?.firstOrNull(), AddressEntity::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    fun setAddress(address: AddressEntity?) {
        // Replaces the whole list with a single JSON entry, dropping any other entries.
        value = listOf(GsonBuilder().create().toJson(address))
    }

    fun getCompany(): ContactCompanyEntity? {
        return try {
            GsonBuilder().create().fromJson(value?.firstOrNull(), ContactCompanyEntity::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    fun setCompany(company: ContactCompanyEntity?) {
        value = listOf(GsonBuilder().create().toJson(company))
    }

    /**
     * An empty company, serialized the same way setCompany stores a value.
     */
    fun getEmptyCompanyValue(): List<String> {
        return listOf(
            GsonBuilder().create().toJson(
                ContactCompanyEntity()
            )
        )
    }

    /**
     * Exact, case-sensitive match on fieldName, so "Birthday" does not count.
     */
    fun isBirthdayField(): Boolean {
        return (fieldName == "birthday")
    }

    fun isDomainField(): Boolean {
        return (fieldName == "domain")
    }

    fun isEmailField(): Boolean {
        return (fieldName == "email")
    }

    fun isSkypeField(): Boolean {
        return (fieldName == "skype id")
    }

    fun isContactEmploymentField(): Boolean {
        return (fieldName == "contact employment")
    }

    /**
     * Group checks compare groupName with the companion constants; a null groupName matches none
     * of them.
     */
    fun isSkypeGroup(): Boolean {
        return (groupName == GROUP_SKYPE)
    }

    fun isPhoneGroup(): Boolean {
        return (groupName == GROUP_PHONE)
    }

    fun isEmailGroup(): Boolean {
        return (groupName == GROUP_EMAIL)
    }

    fun isDescriptionGroup(): Boolean {
        return (groupName == GROUP_DESCRIPTION)
    }

    fun isUrlGroup(): Boolean {
        return (groupName == GROUP_URL)
    }

    fun isSocialGroup(): Boolean {
        return (groupName == GROUP_SOCIAL)
    }

    fun isAddressGroup(): Boolean {
        return (groupName == GROUP_ADDRESS)
    }

    /**
     * Address groups never show a logo, even when groupLogoId is set.
     */
    val showGroupLogo: Boolean
        get() = !isAddressGroup() && !groupLogoId.isNullOrEmpty()

    companion object {
        const val GROUP_SKYPE = "Skype id"
        const val GROUP_PHONE = "Phone"
        const val GROUP_EMAIL = "Email"
        const val GROUP_DESCRIPTION = "Description"
        const val GROUP_URL = "URL"
        const val GROUP_SOCIAL = "Social"
        const val GROUP_ADDRESS = "Address"
    }
}
