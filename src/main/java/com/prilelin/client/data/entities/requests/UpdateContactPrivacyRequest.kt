/*
 * Wraps one PrivacyEntity as the whole body of a contact privacy update.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.PrivacyEntity

data class UpdateContactPrivacyRequest(
    val privacy: PrivacyEntity
)
