/*
 * Shows one tab of the add/edit contact form. Its inputs are stored through argument delegates,
 * and its MVI view and bindings are injected lazily from this fragment's Koin scope. newInstance
 * must set every argument before the fragment is created. In onCreate, resolving the bindings
 * reads those arguments, and the view is then connected to the bindings and registered as a
 * lifecycle observer. onCreateView reuses that same view instance to build the layout.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import kotlin.Pair
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditContactDataPageFragment : ScopeFragment() {

    /**
     * The view is lazy and needs requireActivity(), so it must not be touched before the fragment
     * is attached. It is first resolved in onCreate.
     */
    private val mviView by inject<AddEditContactDataPageView> {
        parametersOf(requireActivity(), childFragmentManager)
    }

    /**
     * The fragment itself is the LifecycleOwner. The page arguments are grouped into one
     * ContactDataPageBundle, and the parameter order must match the destructuring in
     * addEditContactDataPageModule.
     */
    private val bindings by inject<AndroidBindings<AddEditContactDataPageView>> {
        parametersOf(
            this,
            screenType,
            ContactDataPageBundle(
                contactType,
                contact,
                contactTab,
                users,
                socialProfileAvatars,
                photoPath
            ),
            outEventId
        )
    }

    /**
     * These values are filled by newInstance and read only when the bindings are first resolved in
     * onCreate.
     */
    private var screenType by argumentNotNull<ScreenType>()
    private var contactType by argumentNotNull<ContactType>()
    private var contact: ContactEntity? by argument()
    private var contactTab by argumentNotNull<ContactTabEntity>()
    private var users by argumentNotNull<List<UserEntity>>()
    private var socialProfileAvatars by argumentNotNull<List<Pair<SocialNetworksType, String>>>()
    private var photoPath: String? by argument()
    private var outEventId: String? by argument()

    /**
     * Setup runs before the view starts observing the lifecycle, so the view is already wired to
     * the feature when lifecycle events reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = mviView.createView(inflater, container)

    /**
     * This undoes the observer registration made in onCreate, so the scoped view is no longer
     * notified after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Every value is assigned to a fresh instance before the framework attaches or creates it.
         * Nullable arguments may be left null.
         */
        fun newInstance(
            screenType: ScreenType,
            contactType: ContactType,
            contact: ContactEntity?,
            contactTab: ContactTabEntity,
            users: List<UserEntity>,
            socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
            photoPath: String?,
            outEventId: String?
        ): AddEditContactDataPageFragment {
            return AddEditContactDataPageFragment()
                .also { fragment ->
                    fragment.screenType = screenType
                    fragment.contactType = contactType
                    fragment.contact = contact
                    fragment.contactTab = contactTab
                    fragment.users = users
                    fragment.socialProfileAvatars = socialProfileAvatars
                    fragment.photoPath = photoPath
                    fragment.outEventId = outEventId
                }
        }
    }

}
