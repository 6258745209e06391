/*
 * Response wrapper holding a list of ContactDuplicatesEntity under the duplicates key.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ContactDuplicatesEntity

data class ContactDuplicatesResponse(

    val duplicates: List<ContactDuplicatesEntity>,
)
