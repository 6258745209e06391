/*
 * Declares one call with no arguments and no result, which implementations use to set up push
 * notifications.
 */
package com.prilelin.client.domain.notification

interface PushNotificationInitializer {
    fun init()
}
