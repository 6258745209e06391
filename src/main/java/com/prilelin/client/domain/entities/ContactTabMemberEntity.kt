package com.prilelin.client.domain.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Member of a contact tab: either a group of fields or a single field
 */
@Parcelize
data class ContactTabMemberEntity(
    val group: DataFieldsGroupMemberEntity? = null,
    val field: DataFieldMemberEntity? = null
) : Parcelable
