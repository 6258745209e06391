/*
 * Extension functions on Context that convert dp values to pixels and map domain enums or
 * free-form strings to localized labels and drawables from the shared resource module. Enum-based
 * mappers mostly use a when expression with no else branch, so the compiler rejects a new constant
 * until it is mapped; getSocialNetworkIcon(type) is the exception and falls back to a placeholder.
 * String-based mappers run ordered substring checks where the first match wins, so the order of
 * branches decides the result. No state is shared, and getContactsFilterName is the only function
 * that calls another one here.
 */
package android.content

import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.prilelin.client.common.R
import com.prilelin.client.common.vendor.rrule.Frequency
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.ContactsFilterCategory
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TodayWidgetType

/**
 * Multiplies by the screen density and truncates toward zero rather than rounding; for example, 10
 * at density 2.625 gives 26.25, which becomes 26.
 */
fun Context.dip(value: Int): Int {
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * Same truncation as the Int overload, so small inputs can collapse to zero; for example, 0.3 at
 * density 2.0 gives 0.6, which becomes 0.
 */
fun Context.dip(value: Float): Int {
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * Keeps the fractional pixel value instead of truncating, and accepts any Number; for example, 1.5
 * at density 3.0 gives 4.5f.
 */
fun Context.dp(dp: Number): Float {
    return dp.toFloat() * resources.displayMetrics.density
}

/**
 * Picks an icon by scanning the field name in branch order and taking the first match; for
 * example, "Work Phone" matches "phone" ignoring case and gets the pink phone icon. Unmatched
 * names get an empty background drawable, not null, although getDrawable can still return null.
 */
fun Context.getDataFieldIcon(name: String): Drawable? {
    return ContextCompat.getDrawable(this, when {
        // These three section-title checks pass no ignoreCase flag, so they match only this exact
        // capitalization, unlike every later branch.
        name.contains("Personal Info") -> R.drawable.ic_contact_blue
        name.contains("Company Info") -> R.drawable.ic_contact_blue
        name.contains("Lead Details") -> R.drawable.ic_business_case_blue
        name.contains("phone", true) -> R.drawable.ic_phone_pink
        name.contains("email", true) -> R.drawable.ic_message_blue
        name.contains("address", true) -> R.drawable.ic_location_cyan
        name.contains("birthday", true) -> R.drawable.ic_birthday_red
        name.contains("description", true) -> R.drawable.ic_note_grey
        name.contains("URL", true) -> R.drawable.ic_link_darkblue
        // "social" is tested before the specific networks, so a name containing "social" gets the
        // generic share icon even if it also names a network.
        name.contains("social", true) -> R.drawable.ic_share_yellow
        name.contains("skype id", true) -> R.drawable.ic_skype_cpv
        name.contains("twitter", true) -> R.drawable.ic_twitter_cpv
        name.contains("facebook", true) -> R.drawable.ic_fb_cpv
        name.contains("instagram", true) -> R.drawable.ic_instagram_cpv
        name.contains("foursquare", true) -> R.drawable.ic_foursquare_cpv
        name.contains("angel list", true) -> R.drawable.ic_piece_cpv
        name.contains("linkedin", true) -> R.drawable.ic_linkedin_cpv
        name.contains("google plus", true) -> R.drawable.ic_gplus_cpv
        name.contains("owler", true) -> R.drawable.ic_owler_cpv
        name.contains("youtube", true) -> R.drawable.ic_youtube_cpv
        name.contains("tiktok", true) -> R.drawable.ic_tiktok_cpv
        else -> R.drawable.background_empty
    })
}

/**
 * Unlike the other enum mappers here, this when has an else branch, so constants missing from the
 * list quietly get the empty placeholder instead of failing to compile.
 */
fun Context.getSocialNetworkIcon(type: SocialNetworksType): Drawable? {
    return ContextCompat.getDrawable(this, when(type) {
        SocialNetworksType.Twitters -> R.drawable.ic_twitter_cpv
        SocialNetworksType.Facebooks -> R.drawable.ic_fb_cpv
        SocialNetworksType.Instagrams -> R.drawable.ic_instagram_cpv
        SocialNetworksType.Foursquares -> R.drawable.ic_foursquare_cpv
        SocialNetworksType.Angellists -> R.drawable.ic_piece_cpv
        SocialNetworksType.Linkedins -> R.drawable.ic_linkedin_cpv
        SocialNetworksType.Gpluses -> R.drawable.ic_gplus_cpv
        SocialNetworksType.Skypes -> R.drawable.ic_skype_cpv
        SocialNetworksType.Owlers -> R.drawable.ic_owler_cpv
        SocialNetworksType.Youtubes -> R.drawable.ic_youtube_cpv
        SocialNetworksType.Tiktoks -> R.drawable.ic_tiktok_cpv
        else -> R.drawable.background_empty
    })
}

/**
 * Name-based counterpart of the enum overload: it reuses the same network icons and also
 * recognizes "nimble". It has no "social" or contact-field checks, so such names fall to the
 * placeholder.
 */
fun Context.getSocialNetworkIcon(name: String): Drawable? {
    return ContextCompat.getDrawable(this, when {
        name.contains("skype id", true) -> R.drawable.ic_skype_cpv
        name.contains("twitter", true) -> R.drawable.ic_twitter_cpv
        name.contains("facebook", true) -> R.drawable.ic_fb_cpv
        name.contains("instagram", true) -> R.drawable.ic_instagram_cpv
        name.contains("foursquare", true) -> R.drawable.ic_foursquare_cpv
        name.contains("angel list", true) -> R.drawable.ic_piece_cpv
        name.contains("linkedin", true) -> R.drawable.ic_linkedin_cpv
        name.contains("google plus", true) -> R.drawable.ic_gplus_cpv
        name.contains("owler", true) -> R.drawable.ic_owler_cpv
        name.contains("youtube", true) -> R.drawable.ic_youtube_cpv
        name.contains("tiktok", true) -> R.drawable.ic_tiktok_cpv
        name.contains("nimble", true) -> R.drawable.ic_nimble
        else -> R.drawable.background_empty
    })
}

/**
 * Classifies a content-type string by substring. Branch order settles overlaps: an OpenXML
 * spreadsheet type such as "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
 * contains both "sheet" and "document", and it reaches the xls icon because "sheet" is tested
 * first.
 */
fun Context.getAttachmentIcon(type: String?): Drawable? {
    // A null type gets the same unknown-file icon as an unmatched one.
    return ContextCompat.getDrawable(this, if (type == null) {
        R.drawable.ic_unknown_file_type
    } else {
        when {
            type.contains("image", true) -> R.drawable.ic_image_file_type
            type.contains("video", true) -> R.drawable.ic_video_file_type
            type.contains("audio", true) -> R.drawable.ic_audio_file_type
            // Presentation must stay above the "document" branch, because OpenXML presentation
            // types also contain "officedocument".
            type.contains("presentation", true) ||
            type.contains("ms-powerpoint", true) -> R.drawable.ic_presentaion_file_type
            type.contains("sheet", true) ||
            type.contains("ms-excel", true) -> R.drawable.ic_xls_file_type
            type.contains("document", true) ||
            type.contains("msword", true) -> R.drawable.ic_doc_file_type
            type.contains("pdf", true) -> R.drawable.ic_pdf_file_type
            type.contains("text/csv", true) -> R.drawable.ic_text_csv_file_type
            type.contains("text/plain", true) -> R.drawable.ic_text_file_type
            // These are plain substring tests, so any type containing these letters anywhere is
            // shown as an archive.
            type.contains("zip", true) ||
            type.contains("rar", true) ||
            type.contains("7z", true) -> R.drawable.ic_archive_file_type
            else -> R.drawable.ic_unknown_file_type
        }
    })
}

/**
 * Exhaustive mapping with one string resource per category; getContactsFilterName depends on it
 * for category filters.
 */
fun Context.getContactsCategoryName(category: ContactsFilterCategory): String {
    return getString(
        when (category) {
            ContactsFilterCategory.AllContacts -> R.string.all_contacts
            ContactsFilterCategory.People -> R.string.people
            ContactsFilterCategory.Companies -> R.string.companies
            ContactsFilterCategory.Important -> R.string.important
            ContactsFilterCategory.RecentlyViewed -> R.string.recently_viewed
            ContactsFilterCategory.RecentlyAdded -> R.string.recently_added
            ContactsFilterCategory.RecentlyContacted -> R.string.recently_contacted
            ContactsFilterCategory.StayInTouch -> R.string.stay_in_touch
            ContactsFilterCategory.RemovedContacts -> R.string.removed_contacts
        }
    )
}

/**
 * Checks the filter fields by priority: category first, then saved search, tag and workflow, and
 * the first non-null one names the filter. A tag with a null tagName yields an empty string; it
 * does not fall through to workflow. With every field null, the generic contacts label is
 * returned.
 */
fun Context.getContactsFilterName(filter: ContactsFilterEntity): String {
    return when {
        // The !! re-reads a property that was just checked for null, because a smart cast is not
        // available for this property access.
        filter.category != null -> getContactsCategoryName(filter.category!!)
        filter.savedSearch != null -> filter.savedSearch!!.name
        filter.tag != null -> filter.tag!!.tagName ?: ""
        filter.workflow != null -> filter.workflow!!.name
        else -> getString(R.string.contacts)
    }
}

/**
 * Exhaustive one-to-one mapping; adding a CallResolution constant requires a new string here.
 */
fun Context.getCallResolutionName(resolution: CallResolution): String {
    return getString(
        when(resolution) {
            CallResolution.Successful -> R.string.successful
            CallResolution.Unsuccessful -> R.string.unsuccessful
            CallResolution.Abandoned -> R.string.abandoned
            CallResolution.LeftVoiceMail -> R.string.left_voicemail
            CallResolution.NoResolution -> R.string.no_resolution
        }
    )
}

/**
 * Maps each repetition frequency to its time-unit string resource; the mapping is exhaustive over
 * all four frequencies.
 */
fun Context.getRepetitionName(frequency: Frequency): String {
    return getString(
        when(frequency) {
            Frequency.Daily -> R.string.days
            Frequency.Weekly -> R.string.weeks
            Frequency.Monthly -> R.string.months
            Frequency.Yearly -> R.string.years
        }
    )
}

/**
 * TaskGroupType.Today reuses the same "today" string as DueDateType.Today below.
 */
fun Context.getTaskGroupName(type: TaskGroupType): String {
    return getString(
        when(type) {
            TaskGroupType.Overdue -> R.string.overdue
            TaskGroupType.Today -> R.string.today
            TaskGroupType.Upcoming -> R.string.upcoming
            TaskGroupType.NoDueDate -> R.string.no_due_date
        }
    )
}

/**
 * Exhaustive over DueDateType; Today shares its resource with the task-group mapper above.
 */
fun Context.getDueDateName(type: DueDateType): String {
    return getString(
        when(type) {
            DueDateType.Today -> R.string.today
            DueDateType.Tomorrow -> R.string.tomorrow
            DueDateType.ThisWeek -> R.string.this_week
            DueDateType.NextWeek -> R.string.next_week
            DueDateType.SpecificDateTime -> R.string.specific_date_time
            DueDateType.Later -> R.string.later
        }
    )
}

/**
 * "osx" is tested before "ios", so an identifier containing both gets the OS X icon. Unmatched
 * identifiers get a generic OS icon; for example, "Windows 10" matches "windows" ignoring case.
 */
fun Context.getOsIcon(type: String): Drawable? {
    return ContextCompat.getDrawable(this, when {
        type.contains("osx", true) -> R.drawable.ic_os_x
        type.contains("ios", true) -> R.drawable.ic_ios
        type.contains("windows", true) -> R.drawable.ic_windows
        type.contains("linux", true) -> R.drawable.ic_linux
        type.contains("android", true) -> R.drawable.ic_android
        type.contains("blackberry", true) -> R.drawable.ic_blackberry
        else -> R.drawable.ic_os
    })
}

/**
 * Picks a client icon in branch order, first match wins. Because "ie" is a short substring, only
 * names without those two letters reach the firefox, opera, mailapp and outlook checks.
 */
fun Context.getClientAppIcon(type: String): Drawable? {
    return ContextCompat.getDrawable(this, when {
        type.contains("gmail", true) -> R.drawable.ic_gmail
        type.contains("safari", true) -> R.drawable.ic_safari
        type.contains("chrome", true) -> R.drawable.ic_chrome
        // Edge names contain "ie", so they are checked first
        type.contains("ie edge", true) -> R.drawable.ic_edge
        type.contains("ie_edge", true) -> R.drawable.ic_edge
        type.contains("ie", true) -> R.drawable.ic_ie
        type.contains("firefox", true) -> R.drawable.ic_mozilla
        type.contains("opera", true) -> R.drawable.ic_opera
        type.contains("mailapp", true) -> R.drawable.ic_mail_app
        type.contains("outlook", true) -> R.drawable.ic_outlook
        else -> R.drawable.ic_browser
    })
}

fun Context.getMeetingButtonName(meetingUrl: String): String {
    return getString(when {
        meetingUrl.contains("meet.google.com") -> R.string.google_meet
        meetingUrl.contains("zoom.us") -> R.string.zoom_call
        else -> R.string.open_meeting
    })
}

/**
 * Same SortType as getLeadSortTypeLabel; only the newer/older wording differs ("deals" versus
 * "contacts"), so new constants must be added to both.
 */
fun Context.getDealSortTypeLabel(sortType: SortType): String {
    return getString(when(sortType) {
        SortType.NameAsc -> R.string.sort_by_name_a_z
        SortType.NameDesc -> R.string.sort_by_name_z_a
        SortType.NewerFirst -> R.string.sort_by_newer_deals_first
        SortType.OlderFirst -> R.string.sort_by_older_deals_first
    })
}

/**
 * Lead counterpart of the deal labels; the name sort strings are shared, and the date sort strings
 * refer to contacts.
 */
fun Context.getLeadSortTypeLabel(sortType: SortType): String {
    return getString(when(sortType) {
        SortType.NameAsc -> R.string.sort_by_name_a_z
        SortType.NameDesc -> R.string.sort_by_name_z_a
        SortType.NewerFirst -> R.string.sort_by_newer_contacts_first
        SortType.OlderFirst -> R.string.sort_by_older_contacts_first
    })
}

/**
 * Grey variant for compact cards, with fewer field types than getDataFieldIcon. "__defined__tags"
 * matches the tags field, and anything unmatched gets a plain circle background rather than a
 * blank drawable.
 */
fun Context.getCardFieldIcon(name: String): Drawable? {
    return ContextCompat.getDrawable(this, when {
        name.contains("phone", true) -> R.drawable.ic_phone_grey
        name.contains("email", true) -> R.drawable.ic_email_grey
        name.contains("address", true) -> R.drawable.ic_location_grey
        name.contains("URL", true) -> R.drawable.ic_link_grey
        name.contains("description", true) -> R.drawable.ic_note_grey
        name.contains("__defined__tags", true) -> R.drawable.ic_tag_grey
        else -> R.drawable.background_card_field_circle
    })
}

/**
 * ReadWrite maps to the resource named as the public title; each privacy type has its own string.
 */
fun Context.getPrivacyTypeLabel(type: PrivacyType): String {
    return getString(when(type) {
        PrivacyType.Private -> R.string.contact_private_title
        PrivacyType.ReadOnly -> R.string.contact_read_only_title
        PrivacyType.ReadWrite -> R.string.contact_public_title
        PrivacyType.Custom -> R.string.contact_custom_privacy_title
    })
}

/**
 * Title mapping that runs in parallel with getNavigationItemIcon; each NimbleNavigationItem needs
 * an entry in both, and the compiler enforces it because neither when has an else branch.
 */
fun Context.getNavigationItemTitle(item: NimbleNavigationItem): String {
    return getString(when(item) {
        NimbleNavigationItem.Agenda -> R.string.nav_bar_agenda
        NimbleNavigationItem.Workflows -> R.string.nav_bar_workflows
        NimbleNavigationItem.Contacts -> R.string.nav_bar_contacts
        NimbleNavigationItem.Deals -> R.string.nav_bar_deals
        NimbleNavigationItem.Webforms -> R.string.nav_bar_webforms
        NimbleNavigationItem.Tasks -> R.string.nav_bar_tasks
        NimbleNavigationItem.EmailTracking -> R.string.nav_bar_email_tracking
        NimbleNavigationItem.CardScanner -> R.string.nav_bar_card_scanner
        NimbleNavigationItem.Settings -> R.string.nav_bar_settings
        NimbleNavigationItem.More -> R.string.nav_bar_more
    })
}

/**
 * Icon counterpart of getNavigationItemTitle, using the same constants in the same order.
 */
fun Context.getNavigationItemIcon(item: NimbleNavigationItem): Drawable? {
    return ContextCompat.getDrawable(this, when(item) {
        NimbleNavigationItem.Agenda -> R.drawable.ic_calendar_grey
        NimbleNavigationItem.Workflows -> R.drawable.ic_lead_grey
        NimbleNavigationItem.Contacts -> R.drawable.ic_contacts_grey
        NimbleNavigationItem.Deals -> R.drawable.ic_deal_grey
        NimbleNavigationItem.Webforms -> R.drawable.ic_webform_grey
        NimbleNavigationItem.Tasks -> R.drawable.ic_check_round_grey
        NimbleNavigationItem.EmailTracking -> R.drawable.ic_email_grey
        NimbleNavigationItem.CardScanner -> R.drawable.ic_photo_grey
        NimbleNavigationItem.Settings -> R.drawable.ic_settings_grey
        NimbleNavigationItem.More -> R.drawable.ic_more_grey
    })
}

/**
 * Label mapping paired with getTodayWidgetTypeIcon; StuckWorkflow uses the stuck workflow contacts
 * string.
 */
fun Context.getTodayWidgetTypeLabel(type: TodayWidgetType): String {
    return getString(when(type) {
        TodayWidgetType.UpcomingTasks -> R.string.upcoming_tasks
        TodayWidgetType.OverdueTasks -> R.string.overdue_tasks
        TodayWidgetType.EmailOpens -> R.string.email_opens
        TodayWidgetType.WebformResponses -> R.string.webform_responses
        TodayWidgetType.StuckDeals -> R.string.stuck_deals
        TodayWidgetType.StuckWorkflow -> R.string.stuck_workflow_contacts
    })
}

/**
 * Icon counterpart of getTodayWidgetTypeLabel; both are exhaustive over TodayWidgetType, so a new
 * widget type needs a label and an icon.
 */
fun Context.getTodayWidgetTypeIcon(type: TodayWidgetType): Drawable? {
    return ContextCompat.getDrawable(this, when(type) {
        TodayWidgetType.UpcomingTasks -> R.drawable.ic_upcoming_activities
        TodayWidgetType.OverdueTasks -> R.drawable.ic_overdue_activities
        TodayWidgetType.EmailOpens -> R.drawable.ic_email_opens
        TodayWidgetType.WebformResponses -> R.drawable.ic_webform_responses
        TodayWidgetType.StuckDeals -> R.drawable.ic_stuck_deals
        TodayWidgetType.StuckWorkflow -> R.drawable.ic_stuck_workflow_contacts
    })
}
