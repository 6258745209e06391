package com.prilelin.client.features.newcontact

import com.prilelin.client.common.platform.recyclerview.ContactInfoItem

/**
 * A stateless no-op, so one shared object works for all contact info items.
 */
internal object ContactInfoItemHandler : Function1<ContactInfoItem, Unit> {

    override fun invoke(item: ContactInfoItem) {
        // Clicks on contact info items are ignored on this screen.
    }
}
