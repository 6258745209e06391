/*
 * Renders a company info screen from a stream of ViewModel states and turns user clicks into
 * UiEvent values pushed into uiEvents. Each view property uses an observable delegate, so
 * assigning a found view in bindViews runs its setup once: it subscribes the view to states or its
 * clicks, and adds the disposable to disposeBag. The list shows CompanyInfoItem cards through a
 * HeterogeneousAdapter, and it only gets new items when the item lists differ. Errors in the state
 * appear as an indefinite Snackbar that is replaced when the error changes and dismissed when it
 * clears. createView must inflate the layout before bindViews looks views up by id in its root.
 */
package com.prilelin.client.features.companyinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.setAllOnClickListener
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.CompanyInsightsView
import com.prilelin.client.common.platform.ui.ContactAvatarsView
import com.prilelin.client.common.platform.ui.ContactSocialNetworksView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.CompanyInsightsEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import java.util.Calendar
import java.util.Locale
import kotlin.properties.Delegates.observable

/**
 * The MviCore view for the company screen: it reads ViewModel states and emits UiEvent values.
 */
class CompanyInfoView(activity: AppCompatActivity) : MviCoreView<CompanyInfoView.UiEvent, CompanyInfoView.ViewModel>() {

  /**
   * Holds the Snackbar on screen, so a new error can dismiss it first and a cleared error can
   * remove it.
   */
  private var notificationsError: Snackbar? = null

  /**
   * Runs only when a non-null toolbar is assigned: it makes the toolbar the activity's action bar
   * and turns navigation clicks into BackClicked.
   */
  private var toolbar: Toolbar? by observable(null) { _, _, view -> view?.also {
    activity.setSupportActionBar(it)

    it.navigationClicks()
      .map { UiEvent.BackClicked }
      .subscribe(uiEvents)
      .addTo(disposeBag)
  }}

  private var listCompaniesInfo: RecyclerView? by observable(null) { _, _, view -> view?.also { listCompaniesInfo ->
    listCompaniesInfo.removeItemDecorations()
    listCompaniesInfo.addItemDecoration(PaddingItemDecoration(8, 8, 8, 8))
    // With no item animator, swapping in a new item list shows no change animations.
    listCompaniesInfo.itemAnimator = null

    val adapterCompaniesInfo = HeterogeneousAdapter()
    adapterCompaniesInfo.addDelegate(
      adapterDelegate<CompanyInfoItem, HeterogeneousAdapter.Item>(R.layout.item_company_info) {
        val textDate: TextView = findViewById(R.id.textview_companyinfo_date)
        val imageAvatar: AvatarView = findViewById(R.id.avatarview_companyinfo)
        val textName: TextView = findViewById(R.id.textview_companyinfo_name)
        val textDomain: TextView = findViewById(R.id.textview_companyinfo_domain)
        val iconFavorite: ImageView = findViewById(R.id.imageview_companyinfo_favorite)
        val viewSocialNetworks: ContactSocialNetworksView = findViewById(R.id.container_companyinfo_social_networks)
        val viewCompanyInsightsSeparator: View = findViewById(R.id.view_companyinfo_companyinsights_separator)
        val viewCompanyInsights: CompanyInsightsView = findViewById(R.id.container_companyinfo_companyinsights)
        val viewContactInfoSeparator: View = findViewById(R.id.view_companyinfo_contact_info_separator)
        val textPhoneNumber: TextView = findViewById(R.id.textview_companyinfo_phone_number)
        val viewPhoneSeparator: View = findViewById(R.id.view_companyinfo_phone_separator)
        val groupPhone: Group = findViewById(R.id.group_companyinfo_phone)
        val textEmail: TextView = findViewById(R.id.textview_companyinfo_email)
        val groupEmail: Group = findViewById(R.id.group_companyinfo_email)
        val textAddress: TextView = findViewById(R.id.textview_companyinfo_address)
        val viewEmailSeparator: View = findViewById(R.id.view_companyinfo_email_separator)
        val groupAddress: Group = findViewById(R.id.group_companyinfo_address)
        val viewDescriptionSeparator: View = findViewById(R.id.view_companyinfo_description_separator)
        val textDescription: TextView = findViewById(R.id.textview_companyinfo_description)
        val textLinkedContacts: TextView = findViewById(R.id.textview_companyinfo_linked_contacts)
        val viewCompanyContacts: ContactAvatarsView = findViewById(R.id.relatedcontactsview_companyinfo_contacts)

        // Listeners read item when the click happens, so they act on the item bound at that
        // moment; a null contactId sends nothing.
        itemView.setOnClickListener {
          item.company.contactId?.let { uiEvents.accept(UiEvent.ShowCompanyProfileClicked(it)) }
        }

        iconFavorite.setOnClickListener {
          item.companyInfo?.let { uiEvents.accept(UiEvent.CompanyProfileFavoriteClicked(it)) }
        }

        textDomain.setOnClickListener {
          item.companyInfo?.domain?.let { uiEvents.accept(UiEvent.WebUrlClicked(it)) }
        }

        // Sends the company ContactEntity together with its first phone's value; nothing is sent
        // if there is no companyInfo, no phones or no value.
        groupPhone.setAllOnClickListener {
          item.companyInfo?.let { companyInfo ->
            companyInfo.phones?.firstOrNull()?.value?.let { uiEvents.accept(UiEvent.PhoneNumberClicked(companyInfo, it)) }
          }
        }

        groupEmail.setAllOnClickListener {
          item.companyInfo?.emails?.firstOrNull()?.value?.let { uiEvents.accept(UiEvent.EmailClicked(it)) }
        }

        groupAddress.setAllOnClickListener {
          item.companyInfo?.addresses?.firstOrNull()?.formattedAddress?.let { uiEvents.accept(UiEvent.LocationClicked(it)) }
        }

        bind {
          imageAvatar.setAvatar(item.companyInfo?.avatarUrl, item.company.companyName ?: "", 32, 16)

          // Employment period, e.g. "Current, from <month> <year>" or "Previous, <month> <year> — <month> <year>"
          val sbDate = StringBuilder()
          // Example: isPresent with startDate set, startMonth "3" and startYear "2019" gives
          // current, then ", ", then from_date, a space and "March 2019". A non-numeric month
          // throws in toInt, and a null month becomes -1, which a lenient Calendar rolls back to
          // December.
          if (item.company.isPresent) {
            sbDate.append(context.getString(R.string.current))

            if (item.company.startDate.isNullOrEmpty().not()) {
              sbDate.append(", ${context.getString(R.string.from_date)}" + " ")

              val cal = Calendar.getInstance()
              // Setting the day to 1 before the month stops a day such as 31 from spilling into
              // the next month when a shorter month is set.
              cal.set(Calendar.DAY_OF_MONTH, 1)
              cal.set(Calendar.MONTH, (item.company.startMonth?.toInt() ?: 0) - 1)
              sbDate.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH))
              sbDate.append(" " + item.company.startYear)
            }
          } else {
            sbDate.append(context.getString(R.string.previous))

            // With one comma here and one on the next check, a comma follows "previous" when
            // either date is present. Example with both dates: "…, March 2018 — June 2020"; with
            // only the end date: "…, June 2020".
            if (item.company.startDate.isNullOrEmpty() && item.company.endDate.isNullOrEmpty().not()) {
              sbDate.append(",")
            }
            if (item.company.startDate.isNullOrEmpty().not()) sbDate.append(",")

            if (item.company.startDate.isNullOrEmpty().not()) {
              val cal = Calendar.getInstance()
              cal.set(Calendar.DAY_OF_MONTH, 1)
              cal.set(Calendar.MONTH, (item.company.startMonth?.toInt() ?: 0) - 1)
              sbDate.append(" ")
              sbDate.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH))
              // The trailing space separates the start date from the dash; with no end date, it is
              // left at the end of the text.
              sbDate.append(" " + item.company.startYear + " ")
            }

            if (item.company.startDate.isNullOrEmpty().not() && item.company.endDate.isNullOrEmpty().not()) {
              sbDate.append("—")
            }

            if (item.company.endDate.isNullOrEmpty().not()) {
              val cal = Calendar.getInstance()
              cal.set(Calendar.DAY_OF_MONTH, 1)
              cal.set(Calendar.MONTH, (item.company.endMonth?.toInt() ?: 0) - 1)
              sbDate.append(" ")
              sbDate.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH))
              sbDate.append(" " + item.company.endYear)
            }
          }

          textDate.text = sbDate.toString()
          textName.text = item.company.companyName ?: ""
          textDomain.text = item.companyInfo?.domain ?: ""
          // Uses the yellow star only when isImportant is true; false or a missing companyInfo
          // gives the white star.
          iconFavorite.setImageDrawable(ContextCompat.getDrawable(context, if (item.companyInfo?.isImportant == true) R.drawable.ic_star_circle_yellow else R.drawable.ic_star_circle_white))

          // Each flag is false when companyInfo is null or the list is null or empty.
          val hasPhones = item.companyInfo?.phones?.isNullOrEmpty()?.not() ?: false
          val hasEmails = item.companyInfo?.emails?.isNullOrEmpty()?.not() ?: false
          val hasAddresses = item.companyInfo?.addresses?.isNullOrEmpty()?.not() ?: false

          viewSocialNetworks.visibility(item.companyInfo?.socialNetworksTypes?.isNotEmpty())
          viewSocialNetworks.setSocialNetworks(item.companyInfo?.socialNetworksTypes ?: listOf(), {})

          viewCompanyInsightsSeparator.visibility(item.companyInsights?.isNotEmpty)
          viewCompanyInsights.visibility(item.companyInsights?.isNotEmpty)
          viewCompanyInsights.setCompanyInsights(item.companyInsights)

          // This separator shows when any of phone, email or address is present.
          viewContactInfoSeparator.visibility(hasPhones || hasEmails || hasAddresses)

          textPhoneNumber.text = item.companyInfo?.phones?.firstOrNull()?.value ?: ""
          // Shows only between a visible phone and a visible email. With a phone and an address
          // but no email, nothing separates them.
          viewPhoneSeparator.visibility(hasPhones && hasEmails)
          groupPhone.visibility(item.companyInfo?.phones?.isNotEmpty())

          textEmail.text = item.companyInfo?.emails?.firstOrNull()?.value ?: ""
          viewEmailSeparator.visibility(hasEmails && hasAddresses)
          groupEmail.visibility(item.companyInfo?.emails?.isNotEmpty())

          textAddress.text = item.companyInfo?.addresses?.firstOrNull()?.formattedAddress ?: ""
          groupAddress.visibility(item.companyInfo?.addresses?.isNotEmpty())

          // Shows when there is a description or any contact field.
          viewDescriptionSeparator.visibility(item.companyInfo?.description.isNullOrEmpty().not() || hasPhones || hasEmails || hasAddresses)
          textDescription.visibility(item.companyInfo?.description?.isNotEmpty())
          textDescription.text = item.companyInfo?.description ?: ""

          textLinkedContacts.visibility(item.companyContacts.isNotEmpty())
          viewCompanyContacts.visibility(item.companyContacts.isNotEmpty())
          // Wraps each company contact in a RelatedContactEntity for the avatars view.
          viewCompanyContacts.setContacts(item.companyContacts.map { RelatedContactEntity(it) })
        }
      }
    )

    // A new state replaces the adapter items only when equalTo reports that the old and new item
    // lists differ. Other state changes, such as loading or error, leave the list alone.
    states
      .distinctUntilChanged { old, new -> old.items.equalTo(new.items) }
      .subscribe { adapterCompaniesInfo.setItems(it.items) }
      .addTo(disposeBag)

    // The adapter is attached only after its delegate and state subscription are in place.
    listCompaniesInfo.adapter = adapterCompaniesInfo
  }}

  /**
   * The progress view follows isLoading, and it is updated only when that flag changes.
   */
  private var viewProgress: View? by observable(null) { _, _, view -> view?.also {
    states
      .map { it.isLoading }
      .distinctUntilChanged()
      .subscribe(it.visibility())
      .addTo(disposeBag)
  }}

  /**
   * Passing attachToRoot as false returns the inflated root without adding it to container.
   */
  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
    inflater.inflate(R.layout.fragment_company_info, container, false)

  /**
   * Each assignment below runs that property's delegate callback, which sets up its subscriptions.
   */
  override fun bindViews(rootView: View) {
    // Bind toolbar
    toolbar = rootView.findViewById(R.id.toolbar_companyinfo)
    // Bind list
    listCompaniesInfo = rootView.findViewById(R.id.recyclerview_companyinfo)
    // Bind progress view
    viewProgress = rootView.findViewById(R.id.view_companyinfo_loading)

    configureNotifications(rootView)
  }

  /**
   * Snackbar updates only happen when the error changes by ==. If an error arrives while rootView
   * is not shown, no Snackbar appears, and the same error will not trigger one later.
   */
  private fun configureNotifications(rootView: View) {
    states
      .distinctUntilChanged { old, new -> old.error == new.error }
      .subscribe {
        // A Snackbar is created when there is an error and the root view is on screen; a new
        // error replaces one still shown. Any other change dismisses the current Snackbar and
        // clears it.
        if (it.error != null && rootView.isShown) {
          // Dismissing first keeps at most one error Snackbar on screen.
          notificationsError?.dismiss()
          // The permission error is tested before AppError, so it takes that branch even if it is
          // also an AppError. LENGTH_INDEFINITE keeps the Snackbar up until it is dismissed here.
          notificationsError = Snackbar.make(
            rootView,
            when(it.error) {
              is CallPhonePermissionRequiredError -> rootView.resources.getString(R.string.call_phone_permissions_required_error)
              is AppError -> it.error.messageError
              else -> rootView.resources.getString(R.string.something_went_wrong_error)
            },
            Snackbar.LENGTH_INDEFINITE
          )
          notificationsError?.show()
        } else {
          notificationsError?.dismiss()
          notificationsError = null
        }
      }
      .addTo(disposeBag)
  }

  /* Data Model */
  data class ViewModel(
    val items: List<HeterogeneousAdapter.Item>, // items for adapter
    val isLoading: Boolean, // loading
    val error: Throwable?
  )

  /* User Events */
  sealed class UiEvent {
    object BackClicked : UiEvent()
    /**
     * Carries the company's contactId; it is sent only when that id is not null.
     */
    class ShowCompanyProfileClicked(val contactId: String) : UiEvent()
    class CompanyProfileFavoriteClicked(val contact: ContactEntity) : UiEvent()
    class WebUrlClicked(val webUrl: String) : UiEvent()
    class EmailClicked(val email: String) : UiEvent()
    /**
     * Carries the company ContactEntity and the first phone value shown on the card.
     */
    class PhoneNumberClicked(val contact: ContactEntity, val phoneNumber: String) : UiEvent()
    /**
     * Carries the formattedAddress of the company's first address.
     */
    class LocationClicked(val location: String) : UiEvent()
  }

  /* DataModels */
  class CompanyInfoItem(
    val company: ContactCompanyEntity,
    val companyInfo: ContactEntity?,
    val companyInsights: CompanyInsightsEntity?,
    val companyContacts: List<ContactEntity>
  ) : HeterogeneousAdapter.Item
}
