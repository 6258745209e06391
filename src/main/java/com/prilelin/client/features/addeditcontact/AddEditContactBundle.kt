/*
 * Groups the add/edit contact screen's inputs into one data class value. Only contactType and
 * workflowDataFields are non-null.
 */
package com.prilelin.client.features.addeditcontact

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DossierEntity

data class AddEditContactBundle(
    val contactType: ContactType,
    val selectedTabId: String?,
    val contact: ContactEntity?,
    val vCardUri: String?,
    val dossier: DossierEntity?,
    val pipelineId: String?,
    val workflowDataFields: List<DataFieldMemberEntity>
)
