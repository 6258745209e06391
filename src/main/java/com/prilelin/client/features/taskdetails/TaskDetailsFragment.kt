/*
 * Shows task details by handing all UI work to an injected view: onCreate wires the injected
 * bindings to it and registers it as a lifecycle observer, onCreateView and onCreateOptionsMenu
 * delegate to it, and onDestroy unregisters it.
 */
package com.prilelin.client.features.taskdetails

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
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class TaskDetailsFragment : ScopeFragment() {

  /**
   * Resolved lazily, so requireActivity only runs when onCreate first uses the view; the host must
   * be an AppCompatActivity or the cast throws.
   */
  private val mviView: TaskDetailsView by inject {
    parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
  }

  /**
   * Also lazy: activityId and outEventId are read when onCreate first touches bindings, after
   * newInstance has set them.
   */
  private val bindings: AndroidBindings<TaskDetailsView> by inject {
    parametersOf(this, activityId, outEventId)
  }

  private var activityId: String by argumentNotNull()
  private var outEventId: String? by argument()

  companion object {
    // Sets both arguments on a new fragment before it is attached; outEventId may be null.
    fun newInstance(activityId: String, outEventId: String?): TaskDetailsFragment {
      val fragment = TaskDetailsFragment()
      fragment.activityId = activityId
      fragment.outEventId = outEventId
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    bindings.setup(mviView)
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
}
