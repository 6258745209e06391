/*
 * Shows a group-choosing screen built on MVICore, with the view and its bindings taken from Koin
 * inside this fragment's scope. Both are resolved lazily, on first use in onCreate. The bindings
 * receive the fragment as lifecycle owner plus groups, selectionType and outEventId, so
 * newInstance must set all three before the fragment is created. The view builds the layout and
 * options menu, and it observes the fragment lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.choosegroups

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
import com.prilelin.client.domain.entities.UsersGroupEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChooseGroupsFragment : ScopeFragment() {

  /**
   * The first access happens in onCreate, and requireActivity() throws if the fragment is not
   * attached yet.
   */
  private val mviView: ChooseGroupsView by inject {
    parametersOf(requireActivity() as AppCompatActivity)
  }

  /**
   * The parameters are captured when this first resolves, so the three properties below must
   * already hold their values.
   */
  private val bindings: AndroidBindings<ChooseGroupsView> by inject {
    parametersOf(this, groups, selectionType, outEventId)
  }

  private var groups: List<UsersGroupEntity> by argumentNotNull()
  private var selectionType: SelectionType by argumentNotNull()
  private var outEventId: String by argumentNotNull()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    bindings.setup(mviView)
    // Without this, onCreateOptionsMenu below is never called.
    setHasOptionsMenu(true)
    // Paired with removeObserver in onDestroy.
    lifecycle.addObserver(mviView)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = mviView.createView(inflater, container)

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
    mviView.onCreateOptionsMenu(menu, inflater)

  override fun onDestroy() {
    super.onDestroy()
    lifecycle.removeObserver(mviView)
  }

  companion object {

    fun newInstance(
      groups: List<UsersGroupEntity>,
      selectionType: SelectionType,
      outEventId: String
    ): ChooseGroupsFragment {
      return ChooseGroupsFragment().apply {
        this.groups = groups
        this.selectionType = selectionType
        this.outEventId = outEventId
      }
    }
  }
}
