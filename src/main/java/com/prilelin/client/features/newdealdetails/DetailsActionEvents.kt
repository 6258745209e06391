/*
 * Declares four named constants for detail-section actions, with no attached behaviour.
 */
package com.prilelin.client.features.newdealdetails

enum class DetailsActionEvents {
    ShowActivities,
    ShowChangeLog, ShowDealFields, ShowTags
}
