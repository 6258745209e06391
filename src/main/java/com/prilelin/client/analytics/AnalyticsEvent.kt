/*
 * Defines a closed catalog of analytics events, each pairing a fixed event name string with a map
 * of string-keyed parameters. Every event is a nested subclass of one sealed base. Events without
 * arguments are data objects with a single shared instance. Events that carry data are data
 * classes that build their parameter map from their constructor arguments when created. The name
 * strings live in a private companion, so outside code reaches them only through eventName on an
 * instance, and consumers read eventName and params without this code sending anything itself.
 */
package com.prilelin.client.analytics

/**
 * The private constructor lets only subclasses declared inside this body extend it, so a when over
 * AnalyticsEvent can be exhaustive. params defaults to an empty map, which every event that passes
 * only a name receives. eventName and params belong to the base, not to the subclasses' primary
 * constructors, so the generated equals and hashCode of the data classes ignore them.
 */
sealed class AnalyticsEvent private constructor(val eventName: String, val params: Map<String, Any> = mapOf()) {
    /**
     * Being private, these constants are visible to the nested subclasses below but not to callers
     * of AnalyticsEvent.
     */
    private companion object {
        /**
         * Each constant carries a deprecation message at the default warning level, so the
         * compiler flags every reference to it, including the subclass declarations below.
         */
        @Deprecated("Verify if tracking is still required in all newly added places")
        const val LOGGED_IN = "Mobile Android - Logged In"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val LOGGED_OUT = "Mobile Android - Logged Out"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val CREATE_ACCOUNT = "Mobile Android - Create account"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val EDIT_CONTACT = "Mobile Android - Edit Contact"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val CREATE_CONTACT = "Mobile Android - Create Contact"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val USES_ANDROID_APP = "Mobile Android - Uses Android app"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val NEW_MESSAGE = "Mobile Android - New Message"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val CALLED = "Mobile Android - Called"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val SEARCH_CONTACTS = "Mobile Android - Search Contacts"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val SYNC_STARTED = "Mobile Android - Sync Started"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val SYNC_FAILED = "Mobile Android - Sync Failed"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val SYNC_SUCCEEDED = "Mobile Android - Sync Succeeded"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val OPENED_APP = "Mobile Android - Opened App"

        /**
         * From here the deprecation messages use the 'as is' wording; the annotation level is
         * still the default warning.
         */
        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val SHARED_CONTACT = "Mobile Android - Shared contact"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val OPENED_CPV = "Mobile Android - Opened CPV"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val OPENED_CPV_FROM_EVENT_DETAILS = "Mobile Android - Opened CPV from event details"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val ADD_TO_PHONEBOOK = "Mobile Android - CPV - add to phonebook"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val OPENED_DEAL_TAB = "Mobile Android - Opened deal tab"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val CLICKED_TAB = "Mobile Android - Clicked Tab"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val COMPLETED_DEAL = "Mobile Android - Completed deal"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val VIEWED_DEAL_DETAILS = "Mobile Android - Viewed deal details"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val CREATED_DEAL = "Mobile Android - Created deal"

        @Deprecated("Verify if tracking is still required in all newly added places")
        const val EDITED_DEAL = "Mobile Android - Edited deal"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val EXPLORE_SOCIAL_DETAILS = "Mobile Android - Explore Social Details"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val MAPPED_SOCIAL_PROFILE = "Mobile Android - Mapped social profile"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val SKIPPED_ONBOARDING_SCREENS = "Mobile Android - Skipped onboarding screens"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val SHARE_VIA = "Mobile Android - Share via"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val CREATED_NOTE = "Mobile Android - Created note"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val CREATED_TASK = "Mobile Android - Created a Task"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val CREATED_EVENT = "Mobile Android - Created an Event"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val OPENED_EVENT_DETAILS = "Mobile Android - Opened Event Details"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val OPENED_NOTIFICATION  = "Mobile Android - Opened Notification"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val NOTIFICATION_TOGGLE  = "Mobile Android - Notification Toggle"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val TODAY_WIDGET_OPENED = "Mobile Android - Today widget opened"

        @Deprecated("Verify if tracking is still required 'as is' in all newly added places")
        const val TODAY_OPENED = "Mobile Android - Today opened"
    }

    // Auth events
    data object LoggedIn : AnalyticsEvent(LOGGED_IN)
    data object LoggedOut : AnalyticsEvent(LOGGED_OUT)

    // Sync events
    data object SyncStarted : AnalyticsEvent(SYNC_STARTED)
    /**
     * The sync outcome events carry no parameters, so a SyncFailed instance holds no error detail.
     */
    data object SyncFailed : AnalyticsEvent(SYNC_FAILED)
    data object SyncSucceeded : AnalyticsEvent(SYNC_SUCCEEDED)

    // Misc.
    data object OpenedApp : AnalyticsEvent(OPENED_APP)
    data object CrateContact : AnalyticsEvent(CREATE_CONTACT)
    data object EditContact : AnalyticsEvent(EDIT_CONTACT)
    data object CreateAccount : AnalyticsEvent(CREATE_ACCOUNT)
    data object UsesAndroidApp : AnalyticsEvent(USES_ANDROID_APP)
    data object NewMessage : AnalyticsEvent(NEW_MESSAGE)
    data object Called : AnalyticsEvent(CALLED)
    /**
     * A data object's parameters are fixed for its single instance: every SharedContact reports
     * type vcard and platform Android.
     */
    data object SharedContact : AnalyticsEvent(SHARED_CONTACT, mapOf("type" to "vcard", "platform" to "Android"))

    /**
     * Map keys are case-sensitive, so 'Type' here and 'type' in SharedContact are different keys
     * to any consumer.
     */
    data object SearchContacts : AnalyticsEvent(SEARCH_CONTACTS, mapOf("Type" to "Mobile quick search"))
    data object CpvOpened : AnalyticsEvent(OPENED_CPV)
    data object AddToPhonebook : AnalyticsEvent(ADD_TO_PHONEBOOK)
    data object OpenedCpvFromEventDetails : AnalyticsEvent(OPENED_CPV_FROM_EVENT_DETAILS)
    data object SkippedOnboardingScreen : AnalyticsEvent(SKIPPED_ONBOARDING_SCREENS)
    data class ShareVia(val socialProfileLink: String) : AnalyticsEvent(
        eventName = SHARE_VIA,
        params = mapOf(
            "Shared from: " to if (socialProfileLink.contains("Linkedin", true)) {
                "Linkedin"
            } else if (socialProfileLink.contains("Twitter", true)) {
                "Twitter"
            } else if (socialProfileLink.contains("Facebook", true)) {
                "Facebook"
            } else {
                "Other"
            }
        )
    )


    // Deals
    data object OpenedDealTab : AnalyticsEvent(OPENED_DEAL_TAB)
    /**
     * ClickedTab stores the tab under 'Tab name', whereas ViewedDealDetails, CreatedDeal and
     * EditedDeal use 'Tab'.
     */
    data class ClickedTab(val tabName: String) : AnalyticsEvent(CLICKED_TAB, mapOf("Tab name" to tabName))
    /**
     * status is passed through unchecked; any string, including an empty one, becomes the
     * parameter value.
     */
    data class CompletedDeal(val status: String) : AnalyticsEvent(COMPLETED_DEAL, mapOf("Status" to status))
    data class ViewedDealDetails(val tabName: String) : AnalyticsEvent(
        eventName = VIEWED_DEAL_DETAILS,
        params = mapOf("Tab" to tabName)
    )

    data class CreatedDeal(val tabName: String) : AnalyticsEvent(
        eventName = CREATED_DEAL,
        params = mapOf("Tab" to tabName)
    )

    data class EditedDeal(val tabName: String) : AnalyticsEvent(
        eventName = EDITED_DEAL,
        params = mapOf("Tab" to tabName)
    )

    data object ExploreSocialDetails : AnalyticsEvent(
        eventName = EXPLORE_SOCIAL_DETAILS
    )

    /**
     * The two arguments go under separate keys, so the map always holds exactly two entries with
     * the values as given.
     */
    data class MappedSocialProfile(val decisionType: String, val socialNetwork: String) : AnalyticsEvent(
        eventName = MAPPED_SOCIAL_PROFILE,
        params = mapOf("Decision" to decisionType, "Network" to socialNetwork)
    )

    // Activities tab
    data object CreatedNote : AnalyticsEvent(
        eventName = CREATED_NOTE,
    )

    data object CreatedTask : AnalyticsEvent(
        eventName = CREATED_TASK
    )

    data object CreatedEvent : AnalyticsEvent(
        eventName = CREATED_EVENT
    )

    data object OpenedEventDetails : AnalyticsEvent(
        eventName = OPENED_EVENT_DETAILS
    )

    /**
     * OpenedNotification uses the same 'Notification Type' key as NotificationToggle.
     */
    data class OpenedNotification(val type: String) : AnalyticsEvent(
        eventName = OPENED_NOTIFICATION,
        params = mapOf("Notification Type" to type)
    )

    /**
     * The Boolean is turned into a string: true gives 'ON' and false gives 'OFF'. For example,
     * NotificationToggle("x", false) carries 'Notification Type' = 'x' and 'Notification Status' =
     * 'OFF'.
     */
    data class NotificationToggle(val type: String, val enabled: Boolean) : AnalyticsEvent(
        eventName = NOTIFICATION_TOGGLE,
        params = mapOf(
            "Notification Type" to type,
            "Notification Status" to if (enabled) { "ON" } else { "OFF" }
        )
    )

    /**
     * The argument named type is stored under the key 'Widget', not under 'Type'.
     */
    data class TodayWidgetOpened(val type: String) : AnalyticsEvent(
        eventName = TODAY_WIDGET_OPENED,
        params = mapOf("Widget" to type)
    )

    /**
     * TodayOpened has only the default empty map, unlike TodayWidgetOpened, which records which
     * widget was used.
     */
    data object TodayOpened : AnalyticsEvent(
        eventName = TODAY_OPENED
    )
}
