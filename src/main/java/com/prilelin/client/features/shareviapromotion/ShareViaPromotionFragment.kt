/*
 * Hosts the promotion-sharing screen by pulling a view and a bindings object from the fragment's
 * Koin scope. Both are injected lazily, so they are only built on first use in onCreate, once the
 * fragment is attached. onCreate hands the view to the bindings and then registers the view as a
 * lifecycle observer. The view also supplies the layout, and it is unregistered again in
 * onDestroy.
 */
package com.prilelin.client.features.shareviapromotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ShareViaPromotionFragment: ScopeFragment() {

  companion object {

    /**
     * Creating the fragment through this factory is what sets outEventId, which the bindings need
     * once onCreate runs.
     */
    fun newInstance(outEventId: String) =
      ShareViaPromotionFragment()
          .apply { this.outEventId = outEventId }

  }

  private val mviView: ShareViaPromotionView by inject {
    // requireActivity throws if the fragment is not attached, and the cast fails if the host
    // activity is not an AppCompatActivity.
    parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
  }

  private val bindings: ShareViaPromotionBindings by inject {
    parametersOf(this, outEventId)
  }

  private var outEventId: String by argumentNotNull()

  //region LIFECYCLE
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Setup runs before the observer is added, so the bindings are connected before the view gets
    // lifecycle callbacks.
    bindings.setup(mviView)
    lifecycle.addObserver(mviView)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return mviView.createView(inflater, container)
  }

  override fun onDestroy() {
    super.onDestroy()
    lifecycle.removeObserver(mviView)
  }
  //endregion

}
