/*
 * Hosts the message details screen, which takes a required message id and an optional contact,
 * deal and out-event id. It resolves its MVI view and its bindings lazily from its Koin scope.
 * onCreate sets up the bindings with the view and registers the view as a lifecycle observer, and
 * onDestroy removes that observer. Creating the UI and the options menu is delegated to the view.
 */
package com.prilelin.client.features.messagedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf
import kotlin.LazyThreadSafetyMode

class MessageDetailsFragment : ScopeFragment() {

    companion object {
        /**
         * Only messageId must be non-null. The values are stored through the argument delegates,
         * so newInstance must be used before the fragment reaches onCreate.
         */
        fun newInstance(
            messageId : String,
            contact: ContactEntity?,
            deal: NewDealEntity?,
            outEventId: String?
        ) =
            MessageDetailsFragment().apply {
                this.messageId = messageId
                this.contact = contact
                this.deal = deal
                this.outEventId = outEventId
            }
    }

    private var messageId: String by argumentNotNull()
    private var contact: ContactEntity? by argument()
    private var deal: NewDealEntity? by argument()
    private var outEventId: String? by argument()

    /**
     * The first access builds the view through Koin, using the host activity as the parameter.
     * Later accesses return that same instance.
     */
    private val mviView : MessageDetailsView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(MessageDetailsView::class) { parametersOf(requireActivity()) }
    }

    private val bindings: AndroidBindings<MessageDetailsView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The Koin parameters go in this order: fragment, messageId, contact, deal, outEventId.
        // The lookup uses the raw AndroidBindings class, so the result is cast to the view-typed
        // bindings.
        getKoinScope().get(AndroidBindings::class) { parametersOf(this, messageId, contact, deal, outEventId) } as AndroidBindings<MessageDetailsView>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is needed so that onCreateOptionsMenu is called and can delegate to the view.
        setHasOptionsMenu(true)
        // This first access to bindings reads the argument properties, so they must already be
        // set. Setup comes before the view is added as an observer.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = mviView.onCreateOptionsMenu(menu, inflater)

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the addObserver call from onCreate.
        lifecycle.removeObserver(mviView)
    }
}
