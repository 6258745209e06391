/*
 * Holds who may edit and who may read an item, as two optional settings objects of user and group
 * ids, and converts between that shape and a PrivacyType. The secondary constructor goes one way:
 * it builds edit and read settings from a type plus user and group lists. The privacyType property
 * goes back by checking which settings are present and whether they hold any ids. The Parcel code
 * writes a presence flag before each settings object, so null values survive the trip.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 *  In case of private item edit and read settings are empty
 *  In case of public read-only item only edit settings are present
 *  In case of custom item both edit and read settings are present
 *
 *  @see PrivacyType
 */

data class PrivacyEntity(
    @SerializeNull val edit: PrivacySettingsEntity? = null,
    @SerializeNull val read: PrivacySettingsEntity? = null
) : Parcelable {
    /**
     * Both settings come from the same inputs; for example, ReadWrite gives null edit and null
     * read, and ReadOnly gives an empty edit and a null read.
     */
    constructor(
        privacyType: PrivacyType,
        users: List<UserEntity> = emptyList(),
        groups: List<UsersGroupEntity> = emptyList()
    ) : this(
        edit = editSettings(privacyType, users, groups),
        read = readSettings(privacyType, users, groups)
    )

    /**
     * Cases are tried in order: both present with all four lists empty is Private, both present
     * with any id is Custom, edit alone and empty is ReadOnly, and anything else is ReadWrite. The
     * anything-else case includes both null, read alone, or a non-empty edit alone. A Custom
     * entity built with no flagged users or groups has only empty lists, so it reads back as
     * Private.
     */
    val privacyType: PrivacyType
        get() = when {
            edit != null && read != null && (edit.groupIds.isEmpty()
                && edit.userIds.isEmpty()
                && read.groupIds.isEmpty()
                && read.userIds.isEmpty()) -> PrivacyType.Private
            edit != null && read != null && (edit.groupIds.isNotEmpty()
                || edit.userIds.isNotEmpty()
                || read.groupIds.isNotEmpty()
                || read.userIds.isNotEmpty()) -> PrivacyType.Custom
            edit != null && edit.groupIds.isEmpty() && edit.userIds.isEmpty() -> PrivacyType.ReadOnly
            else -> PrivacyType.ReadWrite
        }


    /**
     * Each field is preceded by 1 or 0 so createFromParcel knows whether a PrivacySettingsEntity
     * follows.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        edit?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        read?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PrivacyEntity> {
        private fun editSettings(
            privacyType: PrivacyType,
            users: List<UserEntity>,
            groups: List<UsersGroupEntity>
        ): PrivacySettingsEntity? {
            return when (privacyType) {
                PrivacyType.Custom -> {
                    // Only entries flagged readWrite go into edit, so an entry flagged both
                    // readOnly and readWrite lands here only.
                    PrivacySettingsEntity(
                        groupIds =
                        groups.filter { it.readWrite }.map { it.groupId },
                        userIds =
                        users.filter { it.readWrite }.map { it.userId }
                    )
                }
                PrivacyType.ReadOnly -> PrivacySettingsEntity()
                PrivacyType.ReadWrite -> null
                PrivacyType.Private -> PrivacySettingsEntity()
            }
        }

        private fun readSettings(
            privacyType: PrivacyType,
            users: List<UserEntity>,
            groups: List<UsersGroupEntity>
        ): PrivacySettingsEntity? {
            return when (privacyType) {
                PrivacyType.Custom -> {
                    // Takes entries flagged readOnly but not readWrite, so no id appears in both
                    // edit and read.
                    PrivacySettingsEntity(
                        groupIds =
                        groups
                            .filter { it.readOnly && !it.readWrite }
                            .map { it.groupId },
                        userIds =
                        users
                            .filter { it.readOnly && !it.readWrite }
                            .map { it.userId }
                    )
                }
                PrivacyType.Private -> PrivacySettingsEntity()
                else -> null // For ReadOnly and ReadWrite
            }
        }

        /**
         * Reads a flag and then the settings for edit, then for read, matching the write order;
         * arguments are evaluated left to right, which keeps that order.
         */
        override fun createFromParcel(parcel: Parcel): PrivacyEntity =
            PrivacyEntity(
                if (parcel.readInt() != 0) PrivacySettingsEntity.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) PrivacySettingsEntity.CREATOR.createFromParcel(parcel) else null
            )

        override fun newArray(size: Int): Array<PrivacyEntity?> = arrayOfNulls(size)
    }
}
