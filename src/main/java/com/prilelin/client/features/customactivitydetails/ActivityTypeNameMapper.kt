/*
 * Yields the activity type name, or an empty string when the view model has no activity type.
 */
package com.prilelin.client.features.customactivitydetails

internal object ActivityTypeNameMapper : (CustomActivityDetailsView.ViewModel) -> String {

    override fun invoke(it: CustomActivityDetailsView.ViewModel) =
        it.activityType?.typeName ?: ""
}
