/*
 * Shows a swipeable pager of webform responses with a toolbar, a page counter and a loading
 * indicator, driven by a stream of ViewModel states. Each view property uses didSet, so assigning
 * it in bindViews also subscribes that view to the states once, and every subscription is added to
 * disposeBag. The pager's adapter is refilled only when the users list changes. The pager then
 * jumps to the selected response. bindViews must run before onResume, because reading an
 * unassigned property throws.
 */
package com.prilelin.client.features.webformrespond

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.features.webformrespond.page.WebformRespondDetailsFragment
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

class WebformRespondHostView constructor(
  activity: AppCompatActivity,
  pagerAdapterProvider: () -> WebformRespondHostPagerAdapter
) : MviCoreView<WebformRespondHostView.UiEvent, WebformRespondHostView.ViewModel>() {

  sealed class UiEvent {
    data object BackClicked : UiEvent()
  }

  data class ViewModel(
    val webform: WebformEntity,
    val responses: List<WebformResponseEntity>,
    val selectedRespond: WebformResponseEntity,
    val users: List<UserEntity>,
    val isLoading: Boolean,
    val error: Throwable?
  )

  /**
   * Makes the toolbar the support action bar and turns each navigation click into BackClicked on
   * uiEvents.
   */
  private var toolbar by didSet<Toolbar> {
    activity.setSupportActionBar(it)
    it.navigationClicks()
      .map { UiEvent.BackClicked }
      .subscribe(uiEvents)
      .addTo(disposeBag)
  }

  private var pagerResponses: ViewPager2 by didSet<ViewPager2> { pager ->
    if (pager.adapter == null) {
      val pagerAdapter = pagerAdapterProvider.invoke()
      // The adapter is updated only when users differ under equalTo. A state with new responses
      // but equal users stops here.
      states.distinctUntilChanged { vmOld, vmNew ->
        vmOld.users equalTo vmNew.users
      }
        .filter {
          it.users.isNotEmpty()
        }
        .subscribe {
          pagerAdapter.webform = it.webform
          pagerAdapter.users = it.users
          pagerAdapter.items = it.responses
          pagerAdapter.notifyDataSetChanged()
        }.addTo(disposeBag)

      pager.adapter = pagerAdapter

      // Re-runs the jump when either the selected response or the users list changes.
      states.distinctUntilChanged { vmOld, vmNew ->
        vmOld.selectedRespond == vmNew.selectedRespond &&
          (vmOld.users equalTo vmNew.users)
      }
        .filter {
          it.users.isNotEmpty()
        }
        .subscribe { vm ->
          pager.post {
            // false selects the page without a smooth-scroll animation.
            pager.setCurrentItem(
              vm.responses.indexOfFirst {
                it.responseId == vm.selectedRespond.responseId
              },
              false
            )
          }
        }
        .addTo(disposeBag)
    }
  }

  private var textSelectedRespond by didSet<TextView> {}


  private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
      super.onPageSelected(position)
      // position is zero-based, so the first of three pages fills the template with 1 and 3.
      textSelectedRespond.text = activity.getString(
        R.string.swipe_responses_to_navigate_template,
        position + 1,
        (pagerResponses.adapter as WebformRespondHostPagerAdapter).itemCount
      )
    }
  }

  /**
   * Visibility follows isLoading, and distinctUntilChanged drops repeated values.
   */
  private var viewProgress: View by didSet<View> { view ->
    states
      .map { it.isLoading }
      .distinctUntilChanged()
      .subscribe(view.visibility())
      .addTo(disposeBag)
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
    inflater.inflate(R.layout.fragment_webform_respond_host, container, false)

  /**
   * Each assignment runs its didSet block, so these lookups also start the bindings above.
   */
  override fun bindViews(rootView: View) {
    toolbar = rootView.findViewById(R.id.toolbar_webformrespondhost)
    textSelectedRespond = rootView.findViewById(R.id.textview_webformrespondhost_selected_respond)
    pagerResponses = rootView.findViewById(R.id.viewpager_webformrespondhost)
    viewProgress = rootView.findViewById(R.id.view_webformrespondhost_loading)
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    // Registered here and unregistered in onPause, so the counter updates only while resumed.
    pagerResponses.registerOnPageChangeCallback(pageChangeCallback)
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    pagerResponses.unregisterOnPageChangeCallback(pageChangeCallback)
  }


  /**
   * outEventId is passed unchanged to every details page.
   */
  class WebformRespondHostPagerAdapter(
    fragment: Fragment,
    private val outEventId: String?
  ) : FragmentStateAdapter(fragment) {

    lateinit var webform: WebformEntity
    lateinit var users: List<UserEntity>
    /**
     * items stays empty until the first accepted state. Until then itemCount is 0, so
     * createFragment never reads the unset webform and users.
     */
    var items: List<WebformResponseEntity> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun createFragment(position: Int): Fragment =
      WebformRespondDetailsFragment.newInstance(webform, users, items[position], outEventId)
  }
}

// Delegate that fails on read before the first assignment and runs onSet on every assignment.
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
  object : ReadWriteProperty<Any?, T> {
    // null marks "not yet assigned". T : Any keeps assigned values non-null.
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
      value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      // The value is stored before onSet runs, so code in onSet can read the property.
      this.value = value
      onSet(value)
    }
  }
