package com.prilelin.client.common.social

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts a social sign-in screen from its intent and hands back its result code with its data, so
 * the callback managers tell success, error and cancel apart themselves.
 */
internal class SocialAuthResultContract : ActivityResultContract<Intent, Pair<Int, Intent?>>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): Pair<Int, Intent?> = resultCode to intent
}
