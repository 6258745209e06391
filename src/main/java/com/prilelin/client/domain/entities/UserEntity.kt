/*
 * Holds one user record read from JSON through Gson key names and derives display values from it.
 * It also passes the record between Android components as a Parcelable. writeToParcel writes every
 * constructor field in constructor order, and createFromParcel reads them back in that same order.
 * A field that is added, removed or moved must therefore be changed in both methods together. The
 * nullable avatars and timezoneUtcOffset values are each preceded by an int flag, where 0 means
 * null.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Two JSON keys, "id" and "user_id", fill separate properties, id and id2; userId chooses between
 * them.
 */
data class UserEntity(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("disabled") val disabled: Boolean = false,
    @SerializedName("avatars") val avatars: AvatarsEntity? = null,
    @SerializedName("readWrite") var readWrite:Boolean = false,
    @SerializedName("readOnly") var readOnly:Boolean = false,
    @SerializedName("user_id") val id2:String?= null,
    @SerializedName("company_id") val companyId:String? = null,
    @SerializedName("company_name") val companyName:String? = null,
    @SerializedName("first_name") val firstName:String? = null,
    @SerializedName("last_name") val lastName:String? = null,
    @SerializedName("account_type") val accountType:String = "",
    @SerializedName("avatar_url") val avatar:String? = null,
    @SerializedName("last_active") val lastActive:String? = null,
    @SerializedName("is_active") val isActive:Boolean = false,
    @SerializedName("is_pending") val isPending:Boolean = false,
    @SerializedName("is_company_owner") val isCompanyOwner:Boolean = false,
    @SerializedName("under_gdpr") val underGdpr:Boolean = false,
    @SerializedName("email_signature") val emailSignature: String? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("timezone_display") val timezoneDisplay: String? = null,
    @SerializedName("timezone_utc_offset") val timezoneUtcOffset: Long? = null,
    @SerializedName("email_verification_due") val emailVerificationDue: Boolean = false
): Parcelable {

    val fullName: String
        get() {
            // A non-empty name is returned as is; otherwise the text is built from the name parts.
            // For example, firstName "Ann" with no lastName gives "Ann " with a trailing space.
            // With no name, no name parts and no email, the result is an empty string.
            return name.takeIf { !it.isNullOrEmpty() } ?: StringBuilder().apply {
                firstName.takeIf { !it.isNullOrEmpty() }?.let {
                    append("$it ")
                }
                lastName.takeIf { !it.isNullOrEmpty() }?.let {
                    append(it)
                }
                // Falls back to the email only when both name parts are missing
                (email.takeIf { (firstName.isNullOrEmpty() && lastName.isNullOrEmpty()) })?.let {
                    append(it)
                }
            }.toString()
        }

    val avatarUrl: String?
        get() {
            // Prefers the nested profile avatar URL and falls back to the flat avatar_url value,
            // so the result is null only when both are missing.
            return avatars?.profile?.url ?: (avatar)
        }


    // Prefers the "user_id" value, then "id", then an empty string, so callers never get null.
    val userId:String
        get() = id2 ?: id ?: ""


    // Checks only id, not id2; a null id gives false.
    val isUnassigned:Boolean
        get() = (id.equals(UNASSIGNED))

    // The companion is named CREATOR so Android can find the Parcelable creator; it also holds the
    // UNASSIGNED constant.
    companion object CREATOR : Parcelable.Creator<UserEntity> {
        const val UNASSIGNED = "Unassigned"
        override fun createFromParcel(parcel: Parcel): UserEntity {
            // The readString()!! for accountType relies on writeToParcel always writing that
            // non-null field. A flag of 0 skips the avatars or offset read entirely, which keeps
            // later reads aligned.
            return UserEntity(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else AvatarsEntity.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt() != 0
            )
        }

        // Android uses this to allocate arrays when unparcelling; the slots start null.
        override fun newArray(size: Int): Array<UserEntity?> {
            return arrayOfNulls(size)
        }
    }

    // 0 declares that the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(email)
        parcel.writeString(name)
        parcel.writeInt(if (disabled) 1 else 0)
        // The flag tells createFromParcel whether nested avatar data follows.
        if (avatars == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            avatars.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (readWrite) 1 else 0)
        parcel.writeInt(if (readOnly) 1 else 0)
        parcel.writeString(id2)
        parcel.writeString(companyId)
        parcel.writeString(companyName)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(accountType)
        parcel.writeString(avatar)
        parcel.writeString(lastActive)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (isPending) 1 else 0)
        parcel.writeInt(if (isCompanyOwner) 1 else 0)
        parcel.writeInt(if (underGdpr) 1 else 0)
        parcel.writeString(emailSignature)
        parcel.writeString(currency)
        parcel.writeString(timezone)
        parcel.writeString(timezoneDisplay)
        // The flag is needed because a Parcel has no null Long; 1 is followed by the value.
        if (timezoneUtcOffset == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(timezoneUtcOffset)
        }
        parcel.writeInt(if (emailVerificationDue) 1 else 0)
    }
}
