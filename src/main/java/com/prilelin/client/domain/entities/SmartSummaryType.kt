/*
 * Seven summary categories, from Experience to Websites, as plain constants.
 */
package com.prilelin.client.domain.entities

enum class SmartSummaryType {
    Experience,
    Bio,
    Influence,
    Location,
    Keywords,
    Birthday,
    Websites
}
