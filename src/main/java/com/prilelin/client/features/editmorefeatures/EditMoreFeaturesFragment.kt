/*
 * Hosts the edit-more-features screen: it takes the MVI view and its bindings from the Koin
 * fragment scope, connects them in onCreate, and hands view creation and the options menu to the
 * view. The view is added as a lifecycle observer in onCreate and removed again in onDestroy.
 */
package com.prilelin.client.features.editmorefeatures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.badoo.mvicore.android.AndroidBindings

import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class EditMoreFeaturesFragment : ScopeFragment() {

    private val mviView by inject<EditMoreFeaturesView> { parametersOf(requireActivity() as AppCompatActivity) }
    private val bindings by inject<AndroidBindings<EditMoreFeaturesView>> { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the view cannot add its menu.
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
        mviView.onCreateOptionsMenu(menu, inflater)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(): EditMoreFeaturesFragment = EditMoreFeaturesFragment()
    }
}
