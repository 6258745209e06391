/*
 * Enumerates four screen modes: Add, Edit, View and Custom, with no attached data.
 */
package com.prilelin.client.common.entities

enum class ScreenType {
    Add,
    Edit,
    View,
    Custom
}
