/*
 * Hosts the user-picking screen as a Koin-scoped fragment. newInstance writes the inputs through
 * the argumentNotNull delegates. onCreate then takes a view and MVI bindings from the fragment's
 * scope and binds them together. The view builds the layout and options menu. The fragment only
 * forwards those calls and attaches or detaches the view as a lifecycle observer.
 */
package com.prilelin.client.features.chooseusers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.UserEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChooseUsersFragment : ScopeFragment() {

    /**
     * Injected lazily, so requireActivity runs on first access; the fragment must be attached by
     * then, and onCreate meets that.
     */
    private val mviView: ChooseUsersView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    /**
     * Lazy injection builds the bundle from the argument properties only when onCreate first reads
     * bindings, after newInstance has set them; the parameter order must match the destructuring
     * in chooseUsersModule.
     */
    private val bindings: AndroidBindings<ChooseUsersView> by inject {
        parametersOf(
            this,
            ChooseUsersBundle(users, selectionType, excludedUsersIds, hasUnassigned),
            outEventId
        )
    }

    private var users by argumentNotNull<List<UserEntity>>()
    private var selectionType by argumentNotNull<SelectionType>()
    private var excludedUsersIds by argumentNotNull<List<String>>()
    private var hasUnassigned by argumentNotNull<Boolean>()
    private var outEventId by argumentNotNull<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        // Without this flag Android skips onCreateOptionsMenu, so the view's menu would never be
        // created.
        setHasOptionsMenu(true)
        // Paired with removeObserver in onDestroy, so the view gets lifecycle callbacks only while
        // the fragment exists.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {

        /**
         * Each value goes through its delegate, so onCreate can rebuild the bundle and outEventId
         * from the same properties.
         */
        fun newInstance(
            users: List<UserEntity>,
            selectionType: SelectionType,
            excludedUsersIds: List<String>,
            hasUnassigned: Boolean,
            outEventId: String
        ) = ChooseUsersFragment().apply {
            this.users = users
            this.selectionType = selectionType
            this.excludedUsersIds = excludedUsersIds
            this.hasUnassigned = hasUnassigned
            this.outEventId = outEventId
        }
    }
}
