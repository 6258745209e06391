package com.prilelin.client.features.resetpassword

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Each scoped instance is created once per ResetPasswordFragment scope, so parameters passed on
 * later lookups are ignored.
 */
val resetPasswordModule: Module = module {
	scope<ResetPasswordFragment> {
		scoped { (activity: AppCompatActivity) ->
			ResetPasswordView(activity)
		}

		// Registered under the star-projected type, so it must be requested as AndroidBindings<*>.
		// email reaches the feature only through parametersOf.
		scoped<AndroidBindings<*>> {
			(lifecycleOwner: LifecycleOwner,
			 email: String) ->
			ResetPasswordBindings(
				lifecycleOwner = lifecycleOwner,
				feature = get<ResetPasswordFeature> { parametersOf(email) },
				coordinator = get<Coordinator>()
			)
		}
	}
}
