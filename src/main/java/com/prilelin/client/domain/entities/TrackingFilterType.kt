/*
 * Lists the three modes a tracking filter can take: Single, Group and Mute.
 */
package com.prilelin.client.domain.entities

enum class TrackingFilterType {
    Single,
    Group,
    Mute
}
