package com.prilelin.client.authentication

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * A fixed label that is visible only within this file.
 */
private const val AUTH_TOKEN_LABEL = "Nimble Account"

/**
 * The account authenticator that AuthenticatorService hands to the system. The token is the one
 * the sign-in stored with the account; when the account holds none, the answer is the app's own
 * start, where the user signs in again and a new token is stored.
 */
class NimbleAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        val token = AccountManager.get(context).peekAuthToken(account, authTokenType)
        return if (!token.isNullOrEmpty()) {
            Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, token)
            }
        } else {
            signInIntent(response)
        }
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle = signInIntent(response)

    override fun getAuthTokenLabel(authTokenType: String?): String = AUTH_TOKEN_LABEL

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle = signInIntent(response)

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    /**
     * The launcher intent of the app, which opens the sign-in screen when no account is signed in.
     */
    private fun signInIntent(response: AccountAuthenticatorResponse?): Bundle = Bundle().apply {
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            putParcelable(AccountManager.KEY_INTENT, intent)
        }
    }
}
