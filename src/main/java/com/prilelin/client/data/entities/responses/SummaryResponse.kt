/*
 * Bundles a contact, its dossier and a smart summary; Gson reads the summary from the
 * human_readable key, and the other two match their property names.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.SmartSummaryEntity

data class SummaryResponse(
        val contact: ContactEntity,
        val dossier: DossierEntity,
        @field:SerializedName("human_readable") val smartSummary: SmartSummaryEntity)
