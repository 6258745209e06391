/*
 * Drives a company-info screen with the MVICore actor/reducer pattern. At startup the Bootstrapper
 * sends three load wishes. The Actor turns each wish into a stream of Effects by calling use
 * cases, and the Reducer folds those Effects into an immutable State. The NewsPublisher turns some
 * wishes and effects into one-shot News for the host to handle, such as navigation or call
 * logging. All loads read State.companies, which only the initial state supplies, because the
 * Reducer never changes it.
 */
package com.prilelin.client.features.companyinfo

import android.Manifest
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.CompanyInsightsEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.GetCompanyContactsUseCase
import com.prilelin.client.domain.usecases.GetContactSummaryUseCase
import com.prilelin.client.domain.usecases.GetContactsByIdsUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.ClearErrors
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.CompaniesInfoLoaded
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.CompanyContactsLoaded
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.CompanyInsightsLoaded
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.ErrorOccurred
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.LoadingStarted
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.NoEffect
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Effect.PhoneNumberCalled
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.CallPhoneNumber
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.ChangeCompanyImportance
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.CloseScreen
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.LoadCompaniesContacts
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.LoadCompaniesInfo
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.LoadCompaniesInsights
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.SendEmail
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.ShowCompanyProfile
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.ShowLocation
import com.prilelin.client.features.companyinfo.CompanyInfoFeature.Wish.ShowWebUrl
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Builds the Actor from the injected use cases and permission helper. The Bootstrapper, Reducer
 * and NewsPublisher are singletons with no dependencies.
 */
class CompanyInfoFeature(
  initialState: State,
  getContactsByIdsUseCase: GetContactsByIdsUseCase,
  getContactSummaryUseCase: GetContactSummaryUseCase,
  getCompanyContactsUseCase: GetCompanyContactsUseCase,
  updateContactImportanceUseCase: UpdateContactImportanceUseCase,
  callPhoneNumberUseCase: CallPhoneNumberUseCase,
  showLocationUseCase: ShowLocationUseCase,
  showWebUrlUseCase: ShowWebUrlUseCase,
  rxPermission: RxPermission
) : ActorReducerFeature<CompanyInfoFeature.Wish, CompanyInfoFeature.Effect, CompanyInfoFeature.State, CompanyInfoFeature.News>(
  initialState = initialState,
  bootstrapper = Bootstrapper,
  actor = Actor(
    getContactsByIdsUseCase,
    getContactSummaryUseCase,
    getCompanyContactsUseCase,
    updateContactImportanceUseCase,
    callPhoneNumberUseCase,
    showLocationUseCase,
    showWebUrlUseCase,
    rxPermission
  ),
  reducer = Reducer,
  newsPublisher = NewsPublisher
) {

  /**
   * companies is input only. companiesInsights and companiesContacts are keyed by a company's
   * contact id and grow one entry per effect. isLoading is set only by the LoadingStarted effect
   * and cleared by CompaniesInfoLoaded or ErrorOccurred.
   */
  data class State(
    val companies: List<ContactCompanyEntity> = emptyList(),
    val companiesInfo: List<ContactEntity> = emptyList(),
    val companiesInsights: Map<String, CompanyInsightsEntity?> = emptyMap(),
    val companiesContacts: Map<String, List<ContactEntity>> = emptyMap(),
    val isLoading: Boolean = false,
    val error: Throwable? = null
  )

  /**
   * ShowCompanyProfile, SendEmail and CloseScreen produce only NoEffect in the Actor. Their
   * visible result comes from the NewsPublisher, which matches on the wish itself.
   */
  sealed class Wish {
    object LoadCompaniesInfo : Wish()
    object LoadCompaniesInsights : Wish()
    object LoadCompaniesContacts : Wish()
    object CloseScreen : Wish()

    class ShowCompanyProfile(val contactId: String) : Wish()
    class ChangeCompanyImportance(val contact: ContactEntity) : Wish()
    class SendEmail(val email: String) : Wish()
    class CallPhoneNumber(val contact: ContactEntity, val phoneNumber: String) : Wish()
    class ShowLocation(val location: String) : Wish()
    class ShowWebUrl(val webUrl: String) : Wish()
  }

  /**
   * NoEffect lets the Actor emit something that leaves State unchanged while still giving the
   * NewsPublisher a wish and effect pair to inspect.
   */
  sealed class Effect {
    object NoEffect : Effect()
    object LoadingStarted : Effect()
    class ErrorOccurred(val error: Throwable) : Effect()
    object ClearErrors : Effect()

    class CompaniesInfoLoaded(val companiesInfo: List<ContactEntity>) : Effect()
    class CompanyInsightsLoaded(val contactId: String, val companyInsights: CompanyInsightsEntity?) : Effect()
    class CompanyContactsLoaded(val contactId: String, val companyContacts: List<ContactEntity>) : Effect()
    class PhoneNumberCalled(val contact: ContactEntity, val phoneNumber: String) : Effect()
  }

  /**
   * One-shot events for the host. None of them is stored in State.
   */
  sealed class News {
    object BackClicked : News()
    class ShowCompanyProfileClicked(val contactId: String) : News()
    class SendEmailClicked(val email: String) : News()
    class LogCallClicked(val contact: ContactEntity, val phoneNumber: String) : News()
  }

  /**
   * Emits the three load wishes in order when the feature starts. Each one reads state.companies,
   * so companies must already be in the initial state or the loads request nothing.
   */
  object Bootstrapper : Function0<Observable<out Wish>> {

    override fun invoke(): Observable<Wish> =
      Observable.fromArray(
        LoadCompaniesInfo,
        LoadCompaniesInsights,
        LoadCompaniesContacts
      )
  }

  class Actor constructor(
    private val getContactsByIdsUseCase: GetContactsByIdsUseCase,
    private val getContactSummaryUseCase: GetContactSummaryUseCase,
    private val getCompanyContactsUseCase: GetCompanyContactsUseCase,
    private val updateContactImportanceUseCase: UpdateContactImportanceUseCase,
    private val callPhoneNumberUseCase: CallPhoneNumberUseCase,
    private val showLocationUseCase: ShowLocationUseCase,
    private val showWebUrlUseCase: ShowWebUrlUseCase,
    private val rxPermission: RxPermission
  ) : Function2<State, Wish, Observable<out Effect>> {

    /**
     * The onError and observeOn calls wrap every branch. A failure in any handler is passed to the
     * onError helper together with a mapper that produces ErrorOccurred, and all effects reach the
     * Reducer on the Android main thread.
     */
    override fun invoke(
      state: State,
      wish: Wish
    ): Observable<Effect> = when (wish) {
      // Data loading
      LoadCompaniesInfo -> loadCompaniesInfo(state.companies)
      // Insights and contacts are fetched per company and stored under each company's key. Info is
      // fetched in one batched call.
      LoadCompaniesInsights -> loadCompaniesInsights(state.companies)
      LoadCompaniesContacts -> loadCompaniesContacts(state.companies)
      CloseScreen -> noEffect()

      // User actions
      is ShowCompanyProfile -> noEffect()
      is ChangeCompanyImportance -> changeCompanyImportance(wish.contact, state)
      is SendEmail -> noEffect()
      is CallPhoneNumber -> callPhoneNumber(wish.contact, wish.phoneNumber)
      is ShowLocation -> showLocation(wish.location)
      is ShowWebUrl -> showWebUrl(wish.webUrl)
    }.onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
      .observeOn(AndroidSchedulers.mainThread())

    // region Wishes handlers
    private fun loadCompaniesInfo(companies: List<ContactCompanyEntity>): Observable<Effect> {
      // Null and empty ids are both dropped. For example, contactIds ["a", null, ""] become ["a"],
      // so the request never carries a blank id.
      val companyContactIds = companies.map { company -> company.contactId ?: "" }.filter { id -> id.isNotEmpty() }
      // LoadingStarted is emitted first so isLoading is true while the single request runs. The
      // CompaniesInfoLoaded that follows replaces the whole companiesInfo list and clears
      // isLoading.
      return getContactsByIdsUseCase(companyContactIds)
        .toObservable()
        .map<Effect> { companiesInfo -> CompaniesInfoLoaded(companiesInfo) }
        .startWith(LoadingStarted)
    }

    /**
     * Companies without a contactId are skipped. flatMapSingle runs the summary requests at the
     * same time, so the insight effects may arrive in a different order from companies. Each
     * result is keyed by summary.contact.id, not by the company's own contactId. The leading
     * NoEffect means the stream emits at least once, even when companies is empty.
     */
    private fun loadCompaniesInsights(companies: List<ContactCompanyEntity>): Observable<Effect> =
      Observable.fromIterable(companies)
        .filter { company -> !company.contactId.isNullOrEmpty() }
        .flatMapSingle { company ->
          getContactSummaryUseCase(company.contactId ?: "")
        }
        .map<Effect> { summary ->
          CompanyInsightsLoaded(summary.contact.id, summary.dossier.companyInsights)
        }
        .startWith(NoEffect)

    /**
     * Each company is queried by name, and a missing name is sent as "". The result is keyed by
     * the company's contactId, which the screen reads them under.
     */
    private fun loadCompaniesContacts(companies: List<ContactCompanyEntity>): Observable<Effect> =
      Observable.fromIterable(companies)
        .flatMapSingle { company ->
          getCompanyContactsUseCase(company.companyName ?: "", DEFAULT_PAGE, DEFAULT_ITEM_COUNT)
            .map<Effect> { companyContacts -> CompanyContactsLoaded(company.contactId ?: "", companyContacts) }
        }
        .startWith(NoEffect)

    /**
     * Sends the negated flag of the contact carried by the wish to the server. Only after that
     * call completes does it publish the locally toggled list. If the update fails, no list is
     * emitted and the error goes through the Actor's onError.
     */
    private fun changeCompanyImportance(
      contact: ContactEntity,
      state: State
    ): Observable<Effect> {
      val completable = updateContactImportanceUseCase(contact.id, !contact.isImportant)
      // Built eagerly from the State passed to invoke, before the update completes. With
      // companiesInfo [A(isImportant=false), B] and contact A, the list emitted is
      // [A(isImportant=true), B]. Every other entry keeps its current value.
      val updatedCompanies = state.companiesInfo.map { contactState ->
        if (contactState.id == contact.id) contactState.copy(isImportant = !contactState.isImportant)
        else contactState
      }
      // CompaniesInfoLoaded replaces the whole companiesInfo list and also sets isLoading to
      // false.
      return completable
        .andThen<Effect>(Observable.just(CompaniesInfoLoaded(updatedCompanies)))
        .startWith(NoEffect)
    }

    /**
     * If CALL_PHONE is already granted, the call is placed at once. Otherwise the permission is
     * requested first. PhoneNumberCalled is emitted only after the call use case completes, and
     * that effect is what produces LogCallClicked.
     */
    private fun callPhoneNumber(
      contact: ContactEntity,
      phoneNumber: String
    ): Observable<Effect> = when {
      rxPermission.isGranted(Manifest.permission.CALL_PHONE) -> callPhoneNumberUseCase(phoneNumber)
        .andThen<Effect>(Observable.just(PhoneNumberCalled(contact, phoneNumber)))
        .startWith(NoEffect)
      else -> rxPermission.request(Manifest.permission.CALL_PHONE)
        .flatMapObservable {
          when {
            // Checks again through isGranted using the returned permission's name, rather than
            // reading the result's state. If the user refuses, the stream fails with
            // CallPhonePermissionRequiredError, which the Actor's onError turns into
            // ErrorOccurred.
            rxPermission.isGranted(it.name()) -> callPhoneNumberUseCase(phoneNumber)
              .andThen<Effect>(Observable.just(PhoneNumberCalled(contact, phoneNumber)))
              .startWith(NoEffect)
            else -> Observable.error(CallPhonePermissionRequiredError())
          }
        }
    }

    /**
     * Opens the location through the use case and leaves State unchanged. Both the leading and
     * trailing NoEffect are no-ops in the Reducer.
     */
    private fun showLocation(location: String): Observable<Effect> = showLocationUseCase(location)
      .andThen<Effect>(Observable.just(NoEffect))
      .startWith(NoEffect)

    /**
     * Works the same way as showLocation, but for a web address.
     */
    private fun showWebUrl(webUrl: String): Observable<Effect> = showWebUrlUseCase(webUrl)
      .andThen<Effect>(Observable.just(NoEffect))
      .startWith(NoEffect)

    /**
     * A single NoEffect, used for wishes whose only outcome is News.
     */
    private fun noEffect(): Observable<Effect> = Observable.just(NoEffect)
    // endregion

  }

  /**
   * Pure function: each branch returns a new State built with copy, or the same instance for
   * effects that change nothing.
   */
  object Reducer : Function2<State, Effect, State> {

    override fun invoke(state: State, effect: Effect): State = when (effect) {
      // Loading
      is CompaniesInfoLoaded -> state.copy(companiesInfo = effect.companiesInfo, isLoading = false)
      is CompanyInsightsLoaded -> {
        // Copies into a new map so the previous State instance stays unchanged. A second effect
        // for the same contactId overwrites the earlier entry.
        val companyInsights = state.companiesInsights.toMutableMap()
        companyInsights[effect.contactId] = effect.companyInsights
        state.copy(companiesInsights = companyInsights)
      }
      is CompanyContactsLoaded -> {
        // Companies without a contactId are all stored under the key "". If two such companies
        // load, the later effect replaces the earlier list.
        val companyContacts = state.companiesContacts.toMutableMap()
        companyContacts[effect.contactId] = effect.companyContacts
        state.copy(companiesContacts = companyContacts)
      }
      // Only loadCompaniesInfo emits LoadingStarted, so the per-company insight and contact loads
      // never set isLoading.
      LoadingStarted -> state.copy(isLoading = true)
      is ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
      // Clears only the error field and leaves isLoading as it is.
      ClearErrors -> state.copy(error = null)

      // User actions
      is PhoneNumberCalled -> state
      // PhoneNumberCalled and NoEffect exist for the NewsPublisher and leave State untouched.
      NoEffect -> state
    }
  }

  /**
   * Branches are checked in order, and the wish checks come first. Because each wish emits several
   * effects, a ShowCompanyProfile, SendEmail or CloseScreen wish may publish its News once per
   * effect, not just once.
   */
  object NewsPublisher : Function3<Wish, Effect, State, News?> {

    override fun invoke(
      wish: Wish,
      effect: Effect,
      state: State
    ): News? = when {
      wish == CloseScreen -> News.BackClicked
      wish is ShowCompanyProfile -> News.ShowCompanyProfileClicked(wish.contactId)
      wish is SendEmail -> News.SendEmailClicked(wish.email)
      // The contact and number come from the effect, so call logging is offered only after the
      // call use case has completed.
      effect is PhoneNumberCalled -> News.LogCallClicked(effect.contact, effect.phoneNumber)
      else -> null
    }
  }

  private companion object {
    /**
     * Every company's contact lookup requests page 1 with at most 5 contacts, so companiesContacts
     * holds up to 5 entries per company.
     */
    private const val DEFAULT_PAGE = 1
    private const val DEFAULT_ITEM_COUNT = 5
  }
}
