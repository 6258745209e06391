/*
 * Holds a signup result: a url string and a success flag.
 */
package com.prilelin.client.data.entities.responses

data class SignupResponse(val url: String, val success: Boolean)
