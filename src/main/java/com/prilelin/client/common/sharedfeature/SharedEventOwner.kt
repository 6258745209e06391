package com.prilelin.client.common.sharedfeature

import io.reactivex.Observable

/**
 * Something that shared events can be listened to on, with setSharedEventListener.
 */
interface SharedEventOwner {
    val sharedEvents: Observable<SharedEvent>
}
