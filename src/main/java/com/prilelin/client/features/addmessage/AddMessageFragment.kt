/*
 * Builds a message-composing screen from an MVI view and its bindings, both taken from this
 * fragment's Koin scope. newInstance stores the contact, recipients, subject and message as
 * fragment arguments. onCreate then resolves the bindings with those values, connects them to the
 * view and adds the view as a lifecycle observer until onDestroy. View creation and the options
 * menu are handed to the same view instance.
 */
package com.prilelin.client.features.addmessage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddMessageFragment : ScopeFragment() {

    /**
     * Built on first use from the host activity and the child fragment manager, so it must not be
     * read before the fragment is attached.
     */
    private val mviView: AddMessageView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The cast throws if the host activity is not an AppCompatActivity.
        getKoinScope().get<AddMessageView> { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    }
    /**
     * Passes the fragment as the first parameter, then the four argument values, in the order the
     * module's definition destructures them.
     */
    private val bindings: AndroidBindings<AddMessageView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope()
            .get<AndroidBindings<AddMessageView>> {
                parametersOf(
                    this,
                    contact,
                    recipients,
                    subject,
                    message
                )
            }
    }

    /**
     * These four are read when the bindings are first built in onCreate, so they must already be
     * set, as newInstance does.
     */
    private var contact by argument<RelatedContactEntity?>()
    private var recipients by argumentNotNull<List<ParticipantEntity>>()
    private var subject by argument<String?>()
    private var message by argument<String?>()

    companion object {
        fun newInstance(contact: RelatedContactEntity?,
                        recipients: List<ParticipantEntity>,
                        subject: String?,
                        message: String?) = AddMessageFragment().apply {
            this.contact = contact
            this.recipients = recipients
            this.subject = subject
            this.message = message
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Reading bindings and mviView here is what first builds both of them.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addObserver from onCreate, so the scoped view is no longer notified of this
        // lifecycle.
        lifecycle.removeObserver(mviView)
    }
}
