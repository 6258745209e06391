package com.prilelin.client.features.eventdetails

import android.content.Context

/**
 * Resolves a Res against the given context.
 */
object Strings {
    fun res(context: Context, res: Res): String = context.getString(res.id, *res.args.toTypedArray())
}
