/*
 * Binds each domain repository interface to one local, remote or app implementation in a single
 * Koin module, so callers depend on the interface types while this module chooses the class. Each
 * binding is a singleton built when it is first requested. Its constructor arguments come from
 * get() calls, which are resolved by the declared parameter type from other loaded modules, or
 * from androidContext() and literal strings. Koin must have an Android context registered before
 * any binding that calls androidContext() is resolved.
 */
package com.prilelin.client.di

import android.content.Context
import com.prilelin.client.authentication.AppAuthRepository
import com.prilelin.client.data.repositories.LocalContactImportRepository
import com.prilelin.client.data.repositories.LocalContactInfoRepository
import com.prilelin.client.data.repositories.LocalFileRepository
import com.prilelin.client.data.repositories.LocalSocialNetworksRepository
import com.prilelin.client.data.repositories.RemoteActivitiesRepository
import com.prilelin.client.data.repositories.RemoteAgendaFilterRepository
import com.prilelin.client.data.repositories.RemoteAgendaRepository
import com.prilelin.client.data.repositories.RemoteCalendarsRepository
import com.prilelin.client.data.repositories.RemoteCallsRepository
import com.prilelin.client.data.repositories.RemoteContactsRepository
import com.prilelin.client.data.repositories.RemoteDealsFilterRepository
import com.prilelin.client.data.repositories.RemoteDealsRepository
import com.prilelin.client.data.repositories.RemoteEventsRepository
import com.prilelin.client.data.repositories.RemoteFileUploadRepository
import com.prilelin.client.data.repositories.RemoteMessagesRepository
import com.prilelin.client.data.repositories.RemoteNewDealRepository
import com.prilelin.client.data.repositories.RemoteNotesRepository
import com.prilelin.client.data.repositories.RemoteNotificationsRepository
import com.prilelin.client.data.repositories.RemoteSessionsRepository
import com.prilelin.client.data.repositories.RemoteTagsRepository
import com.prilelin.client.data.repositories.RemoteTasksFilterRepository
import com.prilelin.client.data.repositories.RemoteTasksRepository
import com.prilelin.client.data.repositories.RemoteUsersRepository
import com.prilelin.client.data.repositories.RemoteWebformRepository
import com.prilelin.client.data.repositories.RemoteWorkflowRepository
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.AgendaFilterRepository
import com.prilelin.client.domain.repositories.AgendaRepository
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.CalendarsRepository
import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.ContactImportRepository
import com.prilelin.client.domain.repositories.ContactInfoRepository
import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.DealsFilterRepository
import com.prilelin.client.domain.repositories.DealsRepository
import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.FileRepository
import com.prilelin.client.domain.repositories.FileUploadRepository
import com.prilelin.client.domain.repositories.MessagesRepository
import com.prilelin.client.domain.repositories.NewDealRepository
import com.prilelin.client.domain.repositories.NotesRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.domain.repositories.SessionsRepository
import com.prilelin.client.domain.repositories.SocialNetworksRepository
import com.prilelin.client.domain.repositories.TagsRepository
import com.prilelin.client.domain.repositories.TasksFilterRepository
import com.prilelin.client.domain.repositories.TasksRepository
import com.prilelin.client.domain.repositories.UsersRepository
import com.prilelin.client.domain.repositories.WebformRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import com.prilelin.client.domain.repositories.WorkflowRepository
import com.prilelin.client.worker.AppWorkerRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Every entry uses single with an explicit interface type, so the instance is registered under the
 * domain interface; this module does not register the implementation class itself as a resolvable
 * type.
 */
val repositoriesModule = module {
    single<AuthRepository> {
        // Arguments are positional, so the three literal strings and the five get() calls must
        // stay in the order the AppAuthRepository constructor declares; each get() is resolved by
        // the type of the parameter it fills.
        AppAuthRepository(
            get(),
            "default_auth_token_type.com",
            "prilelin.com",
            "Nimble",
            get(),
            get(),
            get(),
            get()
        )
    }

    // Declaration order here does not set construction order: Koin creates each singleton on its
    // first request and resolves that binding's get() calls at that moment.
    single<AgendaFilterRepository> { RemoteAgendaFilterRepository(get()) }
    single<AgendaRepository> { RemoteAgendaRepository(get()) }
    // androidContext() returns the Context given to Koin at startup and throws if none was
    // registered, so this binding fails on first use without it.
    single<CalendarsRepository> { RemoteCalendarsRepository(get(), androidContext()) }
    single<ContactsRepository> { RemoteContactsRepository(get(), get(), get()) }
    single<TasksRepository> { RemoteTasksRepository(get()) }
    single<TasksFilterRepository> { RemoteTasksFilterRepository(get()) }
    single<EventsRepository> { RemoteEventsRepository(get(), androidContext()) }
    single<NotesRepository> { RemoteNotesRepository(get()) }
    single<CallsRepository> { RemoteCallsRepository(get()) }
    single<DealsRepository> { RemoteDealsRepository(get()) }
    single<NewDealRepository> { RemoteNewDealRepository(get()) }
    single<DealsFilterRepository> { RemoteDealsFilterRepository(get()) }
    single<ActivitiesRepository> { RemoteActivitiesRepository(get(), get()) }
    single<UsersRepository> { RemoteUsersRepository(get(), get()) }
    single<TagsRepository> { RemoteTagsRepository(get()) }
    single<MessagesRepository> { RemoteMessagesRepository(get(), get(), get()) }
    // Local repositories here are built from the context alone and pull nothing else from the
    // container.
    single<SocialNetworksRepository> { LocalSocialNetworksRepository(androidContext()) }
    single<ContactInfoRepository> {
        // The second argument is a version label: the installed versionName with "(830)" appended,
        // so versionName "3.4" yields "3.4(830)". It is read once, when this singleton is first
        // created; if versionName is null, Kotlin string concatenation gives "null(830)".
        LocalContactInfoRepository(
            androidContext(),
            androidContext().packageManager.getPackageInfo(
                androidContext().packageName,
                0
            ).versionName + "(830)"
        )
    }
    single<NotificationsRepository> { RemoteNotificationsRepository(get(), get(), get()) }
    single<FileRepository> { LocalFileRepository(androidContext(), get()) }
    single<SessionsRepository> {
        // The preferences file is named from the package name, so package "a.b" gives
        // "a.b_onboarding_preferences"; MODE_PRIVATE keeps it private to this app. Android returns
        // the same preferences object for the same name, so other code opening that name shares
        // this state.
        RemoteSessionsRepository(
            get(),
            androidContext().getSharedPreferences(
                "${androidContext().packageName}_onboarding_preferences",
                Context.MODE_PRIVATE
            ),
            get(),
            get()
        )
    }
    // The names here come in the reverse order from the auth binding: "Nimble" first, then
    // "prilelin.com". Keep this order matched to the LocalContactImportRepository constructor rather
    // than to the binding above.
    single<ContactImportRepository> {
        LocalContactImportRepository(
            androidContext(),
            get(),
            get(),
            get(),
            "Nimble",
            "prilelin.com"
        )
    }
    // AppWorkerRepository comes from the worker package rather than data.repositories, but it is
    // bound the same way, as the only WorkerRepository singleton in this module.
    single<WorkerRepository> { AppWorkerRepository(get()) }
    single<FileUploadRepository> { RemoteFileUploadRepository(get(), get()) }
    single<WebformRepository> { RemoteWebformRepository(get(), get()) }
    // Each interface is bound once here; a second binding for the same type in any loaded module
    // would either override this one or fail at startup, depending on Koin's override settings.
    single<WorkflowRepository> { RemoteWorkflowRepository(get()) }
}
