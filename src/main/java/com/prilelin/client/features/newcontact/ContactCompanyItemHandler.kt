package com.prilelin.client.features.newcontact

import com.prilelin.client.domain.entities.ContactCompanyEntity

/**
 * A no-op that needs no view reference, since nothing is emitted.
 */
internal object ContactCompanyItemHandler : Function1<ContactCompanyEntity, Unit> {

    override fun invoke(company: ContactCompanyEntity) {
        // Clicks on company items are ignored on this screen.
    }
}
