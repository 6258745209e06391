package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter

/**
 * A row of the calendar's day list: a day header, an activity, a phone event or the empty row of
 * a day without either.
 */
typealias CalendarListItem = StickyHeaderHeterogeneousAdapter.Item
