package com.prilelin.client.authentication

/**
 * A fixed label that is visible only within this file.
 */
private const val AUTH_TOKEN_LABEL = "Nimble Account"
