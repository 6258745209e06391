/*
 * Bundles a contact, a dossier and a smart summary as one value.
 */
package com.prilelin.client.domain.entities

data class SummaryEntity(
    val contact: ContactEntity,
    val dossier: DossierEntity,
    val smartSummary: SmartSummaryEntity
)
