/*
 * Hosts the signals page for one contact and filter type held in delegate-backed properties. The
 * view and the bindings are resolved through Koin, and the bindings get this fragment as lifecycle
 * owner plus both values. In onCreate the bindings connect the feature to the view and the view
 * starts observing the lifecycle. In onDestroy the observer is removed.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.SocialSignalFilterType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class SignalsPageFragment : ScopeFragment() {

    private val mviView by inject<SignalsPageView>()
    /**
     * Injection is lazy, so contactId and filterType are read only on first access in onCreate,
     * after newInstance has set them. The parameters must stay in this order for the Koin
     * definition.
     */
    private val bindings by inject<AndroidBindings<SignalsPageView>> {
        parametersOf(this, contactId, filterType)
    }

    private var contactId: String by argumentNotNull()
    private var filterType: SocialSignalFilterType by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bindings are set up before onCreateView, so the binder is connected by the time the view
        // is created.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Build the fragment only through this method; reading either property before it is
         * assigned goes through argumentNotNull with no value set.
         */
        fun newInstance(contactId: String, filterType: SocialSignalFilterType): SignalsPageFragment =
            SignalsPageFragment().apply {
                this.contactId = contactId
                this.filterType = filterType
            }
    }

}
