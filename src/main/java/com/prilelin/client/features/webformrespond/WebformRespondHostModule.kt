/*
 * Declares the Koin definitions for the webform-respond screen, resolvable only inside a
 * WebformRespondHostFragment scope. The view takes the activity, the fragment and outEventId. The
 * bindings take a lifecycle owner and the form data, which they pass on to the feature, plus the
 * shared Coordinator.
 */
package com.prilelin.client.features.webformrespond

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val webformRespondHostModule = module {
    scope<WebformRespondHostFragment> {
        // Parameters are destructured by position, so they must arrive in the order used by the
        // fragment's parametersOf call.
        scoped { (fragmentActivity: AppCompatActivity, fragment: Fragment, outEventId: String?) ->
            WebformRespondHostView(fragmentActivity) {
                // The pager adapter is handed over as a lambda rather than as a built instance.
                WebformRespondHostView.WebformRespondHostPagerAdapter(fragment, outEventId)
            }
        }
        // The explicit type lets the fragment's inject of AndroidBindings<WebformRespondHostView>
        // resolve to this definition.
        scoped<AndroidBindings<WebformRespondHostView>> { (lifecycleOwner: LifecycleOwner, webform: WebformEntity, responses: List<WebformResponseEntity>, respond: WebformResponseEntity) ->
            WebformRespondHostBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<WebformRespondHostFeature> {
                    // The feature receives webform, responses and respond in this order.
                    parametersOf(
                        webform,
                        responses,
                        respond
                    )
                },
                coordinator = get<Coordinator>()
            )
        }
    }
}
