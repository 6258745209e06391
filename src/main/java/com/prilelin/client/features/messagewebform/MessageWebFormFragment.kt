/*
 * Hosts the message web form screen. newInstance fills the form inputs. onCreate connects the
 * injected view to its bindings and to the fragment lifecycle, and onCreateView returns the view's
 * layout. Both the view and the bindings are injected lazily, so Koin builds them on first use in
 * onCreate.
 */
package com.prilelin.client.features.messagewebform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class MessageWebFormFragment : ScopeFragment() {
    /**
     * Lazy: it is first built during onCreate, when the fragment is already attached, so
     * requireActivity does not throw here.
     */
    private val mviView by inject<MessageWebFormView> {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }
    /**
     * The fragment is passed as the lifecycle owner. The bundle reads the form properties when
     * first accessed, so newInstance must have set them before onCreate.
     */
    private val bindings by inject<AndroidBindings<MessageWebFormView>> {
        parametersOf(
            this,
            MessageWebFormBundle(contact, recipients, subject, message, messageId, actionType)
        )
    }

    private var contact: RelatedContactEntity? by argument()
    private var recipients: List<ParticipantEntity> by argumentNotNull()
    private var subject: String? by argument()
    private var message: String? by argument()
    private var messageId: String? by argument()
    private var actionType: MessageActionType by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs once per fragment instance, before onCreateView asks mviView for its layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate, so the scoped view stops receiving this
        // fragment's lifecycle events.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Recipients and actionType are required; the other inputs may be null.
         */
        fun newInstance(
            contact: RelatedContactEntity?,
            recipients: List<ParticipantEntity>,
            subject: String?,
            message: String?,
            messageId: String?,
            actionType: MessageActionType
        ) = MessageWebFormFragment().apply {
            this.contact = contact
            this.recipients = recipients
            this.subject = subject
            this.message = message
            this.messageId = messageId
            this.actionType = actionType
        }
    }
}
