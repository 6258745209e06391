/*
 * Lists four screen modes: Add, Edit, View and Custom.
 */
package com.prilelin.client.domain.entities

enum class ScreenType {
    Add,

    Edit,

    View,

    Custom
}
