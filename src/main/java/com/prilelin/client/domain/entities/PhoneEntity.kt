/*
 * Holds one phone entry as four optional strings, each null by default.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PhoneEntity(
    val ext: String? = null,
    val label: String? = null,
    val number: String? = null,
    val phone: String? = null,
) : Parcelable
