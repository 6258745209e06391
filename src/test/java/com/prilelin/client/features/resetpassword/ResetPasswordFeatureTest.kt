/*
 * Tests ResetPasswordFeature with a real ResetPasswordUseCase over a SessionsRepository proxy that
 * records each requested email and completes at once. A malformed email must fail validation
 * without any request being made. A valid email entered with ChangeEmail must be sent exactly once
 * and leave the sent message visible with loading finished. The main looper is idled after each
 * accept so that work the feature posts there runs before state is read.
 */
package com.prilelin.client.features.resetpassword

import android.os.Looper
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.repositories.SessionsRepository
import com.prilelin.client.domain.usecases.ResetPasswordUseCase
import io.reactivex.Completable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResetPasswordFeatureTest {
    /**
     * This list is fresh for each test instance and holds the emails in the order they were
     * requested.
     */
    private val requested = mutableListOf<String>()
    /**
     * The handler answers every repository call. check throws IllegalStateException for any method
     * other than resetPassword, and args[0] is taken as the email.
     */
    private val repository = Proxy.newProxyInstance(
        SessionsRepository::class.java.classLoader, arrayOf(SessionsRepository::class.java)
    ) { _, method, args ->
        check(method.name == "resetPassword")
        requested += args[0] as String
        Completable.complete()
    } as SessionsRepository

    /**
     * The email starts the state, and null means no email has been entered yet.
     */
    private fun feature(email: String?) = ResetPasswordFeature(ResetPasswordFeature.State(email), ResetPasswordUseCase(repository))

    @Test
    fun `a malformed email never reaches the server and shows the validation error`() {
        val feature = feature("not-an-email")
        feature.accept(ResetPasswordFeature.Wish.ResetPassword)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(feature.state.error is EmailValidationError)
        // An empty list proves that validation stopped the wish before the repository was called.
        assertTrue(requested.isEmpty())
    }

    @Test
    fun `a valid email is sent and the sent message is shown`() {
        val feature = feature(null)
        feature.accept(ResetPasswordFeature.Wish.ChangeEmail("ann@example.com"))
        shadowOf(Looper.getMainLooper()).idle()
        // The email change is applied and idled first, so ResetPassword reads the new email.
        feature.accept(ResetPasswordFeature.Wish.ResetPassword)
        shadowOf(Looper.getMainLooper()).idle()

        // The email must have been requested exactly once.
        assertEquals(listOf("ann@example.com"), requested)
        assertTrue(feature.state.passwordResetedMessageVisible)
        assertFalse(feature.state.isLoading)
    }
}
