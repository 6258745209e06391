/*
 * Hosts the filtered deals screen; Koin's fragment scope supplies the view and the bindings.
 * newInstance stores the arguments. Later, onCreate forces the lazy injections, which read those
 * arguments, binds them to the view and registers the view as a lifecycle observer. onCreateView
 * then builds the layout through the same view, and onDestroy removes the observer.
 */
package com.prilelin.client.features.deals.filtereddeals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.DealsFilterEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class FilteredDealsFragment : ScopeFragment() {
    private val mviView: FilteredDealsView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    /**
     * Passes this fragment as the lifecycle owner, in the order the module destructures, and reads
     * the argument properties only when first accessed in onCreate.
     */
    private val bindings: AndroidBindings<FilteredDealsView> by inject { parametersOf(this, stageId, stageName, filter, outEventId) }

    /**
     * Assigned in newInstance and read when the bindings are first injected.
     */
    private var stageId: String by argumentNotNull()
    private var stageName: String by argumentNotNull()
    private var filter: DealsFilterEntity by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bindings are set up in onCreate, before onCreateView asks the view for its layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration made in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(stageId: String, stageName: String, filter: DealsFilterEntity, outEventId: String) = FilteredDealsFragment().apply {
            this.stageId = stageId
            this.stageName = stageName
            this.filter = filter
            this.outEventId = outEventId
        }
    }
}
