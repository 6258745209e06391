/*
 * Three tracking filter modes: single, group and mute, as a closed set.
 */
package com.prilelin.client.common.entities

enum class TrackingFilterType {
    Single,
    Group,
    Mute
}
