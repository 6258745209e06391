/*
 * Parcelable filter for contacts. Every field defaults to null or false, so callers set only the
 * criteria they use.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContactsFilterEntity(
    val category: ContactsFilterCategory? = null,
    val savedSearch: ContactsSearchEntity? = null,
    val tag: TagEntity? = null,
    val workflow: ContactsPipelineEntity? = null,
    val inAnyWorkflow: Boolean = false
) : Parcelable
