package com.prilelin.client.features.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet as setOnce
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * Renders the onboarding pager, the dot indicator and the next button from a stream of ViewModel
 * states, and reports page changes, next clicks and skip gestures as UiEvents; each view's setup
 * block subscribes to states and adds its disposable to disposeBag.
 */
class OnboardingView(
    private val activity: AppCompatActivity
) : MviCoreView<OnboardingView.UiEvent, OnboardingView.ViewModel>() {

    /**
     * nextPagePosition drives the pager's programmatic scroll, while isFirstPage switches the
     * indicator and button between a white and a blue theme.
     */
    class ViewModel(
        val pages: List<HeterogeneousAdapter.Item>,
        val nextPagePosition: Int,
        val isFirstPage: Boolean,
        val isLastPage: Boolean
    )

    sealed class UiEvent {
        class PageChanged(val position: Int) : UiEvent()
        object NextPageClicked : UiEvent()
        object SkipClicked : UiEvent()
    }

    /**
     * The intro page has its own layout and no data, so a single object stands for it in the pages
     * list.
     */
    object OnboardingPageIntroItem : HeterogeneousAdapter.Item
    class OnboardingPageItem(val page: OnboardingPage) : HeterogeneousAdapter.Item

    /**
     * The block receives the indicator and recolors its dots only when isFirstPage flips, not on
     * every state.
     */
    private var pagerIndicator by setOnce<DotsIndicator> { pagerIndicator ->
            states.map { it.isFirstPage }.distinctUntilChanged().subscribe {
                pagerIndicator.dotsColor = (
                    if (it) {
                        ContextCompat.getColor(pagerIndicator.context, R.color.white)
                    } else {
                        ContextCompat.getColor(pagerIndicator.context, R.color.blue_lightest)
                    }
                )
            }.addTo(disposeBag)
        }
    /**
     * The adapter picks a layout per item type: the intro object uses item_onboarding_intro, and
     * OnboardingPageItem binds its page's background, image, title and message.
     */
    private var viewPager by setOnce<ViewPager2> { viewPager ->
            val adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<OnboardingPageIntroItem, HeterogeneousAdapter.Item>(R.layout.item_onboarding_intro) {})
                addDelegate(adapterDelegate<OnboardingPageItem, HeterogeneousAdapter.Item>(R.layout.item_onboarding) {
                    val backgroundImageView = findViewById<ImageView>(R.id.imageview_itemonboarding_background)
                    val imageView = findViewById<ImageView>(R.id.imageview_itemonboarding_image)
                    val titleTextView = findViewById<TextView>(R.id.textview_onboarding_title)
                    val messageTextView = findViewById<TextView>(R.id.textview_onboarding_message)
                    bind {
                        backgroundImageView.setImageDrawable(item.page.background)
                        imageView.setImageDrawable(item.page.image)
                        titleTextView.setText(item.page.title)
                        messageTextView.setText(item.page.message)
                    }
                })
            }
            // The page list is resubmitted only when equalTo reports that the previous and current
            // lists differ, so states that change just the position or flags leave the adapter
            // alone.
            states
                .distinctUntilChanged { previous, current -> previous.pages equalTo current.pages }
                .subscribe { vm ->
                    adapter.accept(vm.pages)
                    // Keeps every page but the current one laid out; with 4 pages, lastIndex 3
                    // gives a limit of 3, and with 1 or 0 pages, lastIndex 0 or -1 is raised to 1
                    // because ViewPager2 rejects 0.
                    viewPager.offscreenPageLimit = vm.pages.lastIndex.coerceAtLeast(1)
                }
                .addTo(disposeBag)
            viewPager.adapter = adapter
            // Reads pagerIndicator, so bindViews must assign the indicator before the pager.
            pagerIndicator.attachTo(viewPager)

            // Scrolls only when nextPagePosition changes, so a state that repeats the same
            // position after a user swipe does not pull the pager back.
            states.map { it.nextPagePosition }
                .distinctUntilChanged()
                .subscribe {
                    viewPager.setCurrentItem(it, true)
                }
                .addTo(disposeBag)
        }
    private var nextButton by setOnce<Button> { button ->
            states.map { it.isFirstPage }.distinctUntilChanged().subscribe {
                if (it) {
                    button.setBackground(ContextCompat.getDrawable(button.context, R.drawable.background_rounded_white))
                    button.setTextColor(ContextCompat.getColor(button.context, R.color.blue))
                    button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(button.context, R.drawable.ic_next_blue), null)
                } else {
                    button.setBackground(ContextCompat.getDrawable(button.context, R.drawable.background_rounded_blue_2))
                    button.setTextColor(ContextCompat.getColor(button.context, R.color.white))
                    button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(button.context, R.drawable.ic_next_white), null)
                }
            }.addTo(disposeBag)
            // Each tap emits NextPageClicked; the pager moves only after a new state carries a
            // different nextPagePosition.
            button.clicks().map { UiEvent.NextPageClicked }.subscribe(uiEvents).addTo(disposeBag)
        }
    /**
     * Turns pager callbacks into UiEvents; scrollState tracks the latest scroll state so
     * onPageScrolled can tell a user drag from settling.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        private var scrollState = ViewPager2.SCROLL_STATE_IDLE
        // which position is selected
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Fires for user swipes and for the animated setCurrentItem calls above alike.
            uiEvents.accept(UiEvent.PageChanged(position))
        }
        // page current position, offset of the whole page [ex. 0.3214...], the px of the offset
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            // With no adapter set yet there is nothing to compare, so the callback returns early.
            val lastPosition = viewPager.adapter?.itemCount?.minus(1) ?: return
            if (viewPager.currentItem == lastPosition) {
                // dragging forward past the last page skips the onboarding
                if (scrollState == ViewPager2.SCROLL_STATE_DRAGGING && position >= viewPager.currentItem) {
                    uiEvents.accept(UiEvent.SkipClicked)
                }
            }
        }
        // 0 -> idle, 1 -> dragging
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            scrollState = state
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_onboarding, container, false)

    /**
     * Assignment order matters: the viewPager block uses pagerIndicator, and all blocks subscribe
     * to states here.
     */
    override fun bindViews(rootView: View) {
        pagerIndicator = rootView.findViewById(R.id.pagerindicator_onboarding)
        viewPager = rootView.findViewById(R.id.viewpager_onboarding)
        nextButton = rootView.findViewById(R.id.button_onboarding_next)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Registered on resume and removed on pause, so the callback is attached once per resumed
        // period.
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
    }
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activity.makeStatusBarControlsLight()
    }
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()
        // Pairs with the registration in onResume; without it, the next resume would attach the
        // same callback a second time.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }
}
