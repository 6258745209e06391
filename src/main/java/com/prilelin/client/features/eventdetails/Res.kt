package com.prilelin.client.features.eventdetails

import androidx.annotation.StringRes

/**
 * A string resource with its format arguments, resolved later against a context by Strings.res.
 */
data class Res(@StringRes val id: Int, val args: List<Any>)
