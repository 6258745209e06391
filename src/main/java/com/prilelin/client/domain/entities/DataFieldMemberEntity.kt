/*
 * Holds one parcelable field record whose raw data is a list of strings, plus helpers that read
 * and write that list and render it for display. The address and company properties store a
 * Gson-encoded object as the list's single element, and they replace any earlier entries when set.
 * getFormattedValue renders by field kind or by the multiples flag, and getParsedValue formats
 * numbers by presentation type, falling back to getFormattedValue for anything else. The group
 * predicates compare groupName exactly against the companion constants, and getShowGroupLogo
 * builds on them.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

@Parcelize
data class DataFieldMemberEntity(
    var name: String,
    var modifier: String = "",
    val multiples: Boolean = false,
    val presentation: DataFieldPresentationEntity? = null,
    var value: List<String>?,
    var groupId: String? = null,
    var groupName: String? = null,
    var groupLogoId: String? = null,
    var isAdded: Boolean = false,
    var isRemoved: Boolean = false,
    var isEmptyGroup: Boolean = false,
    var isFocused: Boolean = false,
    var primaryValue: String? = null,
    @SerializedName("field_id") val fieldId: String,
    @SerializedName("field_type") val fieldType: DataFieldTypeEntity,
    @SerializedName("read_only") val readOnly: Boolean = false,
    @SerializedName("is_primary") var isPrimary: Boolean = false,
    @SerializedName("field") val field: DataFieldMemberEntity? = null
) : Parcelable {
    /**
     * Address Field Helpers
     */
    var address: AddressEntity?
        set(address) {
            // The setter swaps the whole value list for a one-element list, so any other entries
            // are discarded.
            value = listOf(GsonBuilder().create().toJson(address))
        }
        get() = value?.firstOrNull()?.let { addressJson ->
            GsonBuilder().create().fromJson(addressJson, AddressEntity::class.java)
        }

    /**
     * Value becomes a list of single value to encode/decode
     */
    var company: ContactCompanyEntity?
        set(company) {
            value = listOf(GsonBuilder().create().toJson(company))
        }
        get() = value?.firstOrNull()?.let {
            // Only the first element is decoded, so a null or empty value list yields a null
            // company.
            GsonBuilder().create().fromJson(it, ContactCompanyEntity::class.java)
        }

    /**
     * A value list holding one empty company.
     */
    val emptyCompanyValue: List<String>
        get() = listOf(GsonBuilder().create().toJson(ContactCompanyEntity()))

    /**
     * A null value list produces an empty string, because nothing is appended to the builder.
     */
    fun getFormattedValue(): String {
        return buildString {
            if (DataFieldKind.fromString(fieldType.fieldKind) == DataFieldKind.Address) {
                val addressJson = value?.firstOrNull()
                addressJson?.let {
                    // If Gson returns null for the stored JSON, the let block is left early and
                    // the result stays empty.
                    val address = GsonBuilder().create().fromJson(addressJson, AddressEntity::class.java)
                        ?: return@let

                    // Non-empty parts are kept in the fixed order street, city, state, country,
                    // zip and joined with the default ", " separator. For example, street "1
                    // Main", city "Oslo" and an empty zip give "1 Main, Oslo".
                    mutableListOf<String>().apply {
                        address.street?.takeIf { it.isNotEmpty() }?.let {
                            add(it)
                        }
                        address.city?.takeIf { it.isNotEmpty() }?.let {
                            add(it)
                        }
                        address.state?.takeIf { it.isNotEmpty() }?.let {
                            add(it)
                        }
                        address.country?.takeIf { it.isNotEmpty() }?.let {
                            add(it)
                        }
                        address.zip?.takeIf { it.isNotEmpty() }?.let {
                            add(it)
                        }
                    }.also {
                        append(it.joinToString())
                    }

                }
            } else if (multiples) {
                // With multiples set, every entry is shown on its own line rather than just the
                // first one.
                value?.let { list ->
                    append(list.joinToString(separator = "\n"))
                }
            } else {
                value?.firstOrNull()?.let {
                    append(it)
                }
            }
        }
    }

    /**
     * Only the first value is parsed, formatted with US grouping, and an unparseable number string
     * throws NumberFormatException. For example, Integer cuts at the first dot, so "12345.9"
     * becomes "12,345". Decimal uses NumberFormat's default of at most three fraction digits, so
     * "1234.5678" becomes "1,234.568". Percentage multiplies by BigDecimal("100.0"), so "0.25"
     * becomes "25%". Financial prefixes a dollar sign, so "1234.5" becomes "$1,234.5".
     */
    fun getParsedValue(): String {
        return value?.firstOrNull()?.let { value ->
            when (presentation?.numberType.let { FieldNumberType.fromString(it) }) {
                FieldNumberType.Integer -> NumberFormat.getInstance(Locale.US)
                    .format(BigInteger(value.substringBefore(".")))
                FieldNumberType.Decimal -> NumberFormat.getInstance(Locale.US)
                    .format(BigDecimal(value))
                FieldNumberType.Percentage -> "${NumberFormat.getInstance(Locale.US)
                    .format((BigDecimal(value)).multiply(BigDecimal((100f).toString())))}%"
                FieldNumberType.Financial -> "${'$'}${NumberFormat.getInstance(Locale.US)
                    .format(BigDecimal(value))}"
                else -> {
                    // Other number types reuse the display formatting, so address and multi-value
                    // fields still render.
                    getFormattedValue()
                }
            }
        } ?: ""
    }

    fun isEditable(): Boolean = !readOnly

    fun isBirthdayField(): Boolean = name == "birthday"

    fun isDomainField(): Boolean = name == "domain"

    fun isEmailField(): Boolean = name == "email"

    fun isSkypeField(): Boolean = name == "skype id"

    fun isContactEmploymentField(): Boolean = name == "contact employment"

    fun isSkypeGroup(): Boolean = groupName == GROUP_SKYPE

    fun isPhoneGroup(): Boolean = groupName == GROUP_PHONE

    fun isEmailGroup(): Boolean = groupName == GROUP_EMAIL

    fun isDescriptionGroup(): Boolean = groupName == GROUP_DESCRIPTION

    fun isUrlGroup(): Boolean = groupName == GROUP_URL

    fun isSocialGroup(): Boolean = groupName == GROUP_SOCIAL

    fun isAddressGroup(): Boolean = groupName == GROUP_ADDRESS

    /**
     * Skype and Address groups are not counted here, even though both have their own group
     * constants.
     */
    fun isContactInfoGroup(): Boolean =
        isPhoneGroup() || isEmailGroup() || isDescriptionGroup() || isUrlGroup() || isSocialGroup()

    /**
     * A logo is shown only for groups outside address and contact info, and only when groupLogoId
     * is non-empty.
     */
    fun getShowGroupLogo(): Boolean {
        return when {
            isAddressGroup() || isContactInfoGroup() -> false
            else -> groupLogoId?.isNotEmpty() == true
        }
    }

    companion object {
        const val GROUP_ADDRESS = "Address"
        const val GROUP_SKYPE = "Skype id"
        const val GROUP_PHONE = "Phone"
        const val GROUP_EMAIL = "Email"
        const val GROUP_DESCRIPTION = "Description"
        const val GROUP_URL = "URL"
        const val GROUP_SOCIAL = "Social"

        /**
         * These entries mix the capitalised group constants with lowercase names such as "skype
         * id", which differs in case from GROUP_SKYPE.
         */
        val contactInfoGroups = listOf(
            "contact employment",
            GROUP_EMAIL,
            GROUP_PHONE,
            "skype id",
            GROUP_ADDRESS,
            GROUP_URL,
            GROUP_DESCRIPTION,
            "rating",
            "lead status",
            "lead type",
            "lead source",
            GROUP_SOCIAL
        )
    }
}
