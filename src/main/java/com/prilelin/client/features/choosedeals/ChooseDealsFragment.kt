/*
 * Hosts the deal-choosing screen. It gets its deals, selection type and outEventId through
 * newInstance. In onCreate it resolves a view and bindings from its Koin scope and connects them.
 * It then hands view creation and options-menu inflation to that view.
 */
package com.prilelin.client.features.choosedeals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.SelectionType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChooseDealsFragment : ScopeFragment() {

    private val mviView: ChooseDealsView by inject { parametersOf(requireActivity() as AppCompatActivity) }
    /**
     * This is injected lazily, so the parameter lambda reads deals, selectionType and outEventId
     * only on first access in onCreate. All three must already be set by then, which newInstance
     * does.
     */
    private val bindings: AndroidBindings<ChooseDealsView>
        by inject { parametersOf(this, deals, selectionType, outEventId) }

    private var deals: List<DealEntity> by argumentNotNull()
    private var selectionType: SelectionType by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        setHasOptionsMenu(true)
        // Added here and removed in onDestroy, so the view follows this fragment's lifecycle for
        // its whole life.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            deals: List<DealEntity>,
            selectionType: SelectionType,
            outEventId: String
        ): ChooseDealsFragment {
            // The values are stored through argumentNotNull delegates before any injection reads
            // them.
            return ChooseDealsFragment().apply {
                this.deals = deals
                this.selectionType = selectionType
                this.outEventId = outEventId
            }
        }
    }
}
