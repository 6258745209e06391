/*
 * Lists the agenda pager's page kinds, each carrying an inEventId passed to its fragment.
 */
package com.prilelin.client.features.agenda

sealed class AgendaScreenType(open val inEventId: String) {

    data class Calendar(override val inEventId: String) : AgendaScreenType(inEventId)
    data class Today(override val inEventId: String) : AgendaScreenType(inEventId)
}
