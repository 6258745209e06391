/*
 * Each instance pairs a type tag with one source, which is a Throwable, a Retrofit Response or an
 * ErrorEntity, depending on which constructor runs. The companion factories fix that pairing, and
 * messageError later reads only the source its tag implies.
 */
package com.prilelin.client.domain.errors

import com.prilelin.client.domain.entities.ErrorEntity
import retrofit2.Response

/**
 * Wraps a failure with a type tag; messageError turns that tag into text for the user.
 */
class AppError : RuntimeException {

    private val errorType: String
    private var error: ErrorEntity? = null
    /**
     * Only the Response constructor sets this, and reading an unset lateinit throws, so only the
     * HTTP path without an entity may touch it.
     */
    private lateinit var response: Response<*>

    private constructor(type: String, cause: Throwable) : super(cause.message, cause) {
        errorType = type
    }

    /**
     * No arguments are passed to the superclass here, so message and cause stay null for HTTP
     * errors.
     */
    private constructor(type: String, error: Response<*>) {
        errorType = type
        response = error
    }

    constructor(type: String, error: ErrorEntity?) {
        errorType = type
        this.error = error
    }

    val messageError: String get() {
        var result = UNOFFICIAL_ERROR
        when (errorType) {
            // Uses the cause's message. UNEXPECTED tags reach the else branch and keep
            // UNOFFICIAL_ERROR.
            NETWORK -> cause?.let {
                result = it.message.toString()
            }

            // A non-null errorMessage from the entity is returned directly. With no ErrorEntity,
            // the status code picks the text, e.g. 404 gives CLIENT_ERROR.
            HTTP -> error?.let {
                it.errorMessage?.let { errorMessage ->
                    return errorMessage
                }
            } ?: getHttpErrorMessage(response.code()).let { result = it }

            // An entity whose errorMessage is null makes the inner let yield null, so the elvis
            // falls through to the generic SERVER_ERROR text.
            SERVER -> error?.let {
                it.errorMessage?.let { errorMessage ->
                    return errorMessage
                }
            } ?: SERVER_ERROR.let { result = it }

            else -> Unit
        }
        return result
    }

    /**
     * Ranges are inclusive. Codes outside them, e.g. 200 or 309, give UNOFFICIAL_ERROR.
     */
    private fun getHttpErrorMessage(code: Int): String {
        return if (code in 300..308) {
            URL_ERROR
        } else if (code in 400..451) {
            CLIENT_ERROR
        } else if (code in 500..511) {
            SERVER_ERROR
        } else {
            UNOFFICIAL_ERROR
        }
    }

    /**
     * Omits response and cause, so HTTP and network errors print error=null.
     */
    override fun toString(): String {
        return "AppError{" +
            "errorType=" + errorType +
            ", error=" + error +
            '}'
    }

    companion object {

        const val URL_ERROR = "It was transferred to a different URL. I'm sorry for causing you trouble"
        const val CLIENT_ERROR = "An error occurred on the application side. " +
            "Please try again later!"
        const val SERVER_ERROR = "A server error occurred. Please try again later!"
        const val UNOFFICIAL_ERROR = "An error occurred. Please try again later!"

        private const val NETWORK = "NETWORK"
        private const val HTTP = "HTTP"
        private const val SERVER = "SERVER"
        private const val UNEXPECTED = "UNEXPECTED"

        fun toNetworkError(cause: Throwable): AppError {
            return AppError(NETWORK, cause)
        }

        fun toHttpError(response: Response<*>): AppError {
            return AppError(HTTP, response)
        }

        fun toUnexpectedError(cause: Throwable): AppError {
            return AppError(UNEXPECTED, cause)
        }

        fun toServerError(response: ErrorEntity): AppError {
            return AppError(SERVER, response)
        }
    }
}
