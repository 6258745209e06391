/*
 * Lists the seven kinds of smart summary entries as a closed set.
 */
package com.prilelin.client.common.entities

enum class SmartSummaryType {
    Experience,
    Bio,
    Influence,
    Location,
    Keywords,
    Birthday,
    Websites
}
