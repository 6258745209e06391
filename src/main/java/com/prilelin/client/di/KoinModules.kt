/*
 * Collects the app's Koin modules into one read-only list, which the dependency container is
 * started with. Feature modules are imported from their feature packages. analyticsModule,
 * appModule, featuresModule, navigationModule, networkModule, persistenceModule,
 * repositoriesModule, useCasesModule and workersModule are used without an import, so they are
 * declared in this same package, as navigationModule is. The list is a top-level property, built
 * once when this file's class is first loaded, and getModules hands back that same instance on
 * every call. Two entries are made by calling functions rather than naming a module value, so they
 * are evaluated at that moment too.
 */
package com.prilelin.client.di

import com.prilelin.client.features.addeditcall.addEditCallModule
import com.prilelin.client.features.addeditcontact.getAddEditContactModule
import com.prilelin.client.features.addeditcontact.datapage.addEditContactDataPageModule
import com.prilelin.client.features.addeditcustomactvity.addEditCustomActivityModule
import com.prilelin.client.features.addeditdeal.addEditDealModule
import com.prilelin.client.features.addeditevent.addEditEventModule
import com.prilelin.client.features.addeditnewdeal.addEditNewDealModule
import com.prilelin.client.features.addeditnote.addEditNoteModule
import com.prilelin.client.features.addedittags.addEditTagsModule
import com.prilelin.client.features.addedittask.addEditTaskModule
import com.prilelin.client.features.addmessage.addMessageModule
import com.prilelin.client.features.agenda.agendaModule
import com.prilelin.client.features.agenda.calendar.calendarModule
import com.prilelin.client.features.agenda.filter.agendaFilterModule
import com.prilelin.client.features.agenda.today.todayModule
import com.prilelin.client.features.calldetails.callDetailsModule
import com.prilelin.client.features.changelog.changeLogModule
import com.prilelin.client.features.choosecontacts.chooseContactsModule
import com.prilelin.client.features.choosedealpipeline.chooseDealPipelineModule
import com.prilelin.client.features.choosedeals.chooseDealsModule
import com.prilelin.client.features.choosegroups.chooseGroupsModule
import com.prilelin.client.features.choosepipeline.choosePipelineModule
import com.prilelin.client.features.choosetags.chooseTagsModule
import com.prilelin.client.features.chooseusers.chooseUsersModule
import com.prilelin.client.features.companycontacts.companyContactsModule
import com.prilelin.client.features.companyinfo.companyInfoModule
import com.prilelin.client.features.contact.contactModule
import com.prilelin.client.features.contactbio.contactBioModule
import com.prilelin.client.features.contactdatafields.contactDataFieldsModule
import com.prilelin.client.features.contactdatafields.datapage.contactDataPageModule
import com.prilelin.client.features.contactprivacy.contactPrivacyModule
import com.prilelin.client.features.contactreminder.contactReminderModule
import com.prilelin.client.features.contacts.contactsModule
import com.prilelin.client.features.contacts.filter.contactsFilterModule
import com.prilelin.client.features.contacts.filter.categories.contactsCategoriesModule
import com.prilelin.client.features.contacts.filter.savedsearches.contactsSavedSearchesModule
import com.prilelin.client.features.contacts.filter.tags.contactsTagsModule
import com.prilelin.client.features.contacts.filter.workflows.contactsWorkflowsModule
import com.prilelin.client.features.customactivitydetails.customActivityDetailsModule
import com.prilelin.client.features.customeventrepetition.customEventRepetitionModule
import com.prilelin.client.features.dealdatafields.dealDataFieldsModule
import com.prilelin.client.features.dealdetails.dealDetailsModule
import com.prilelin.client.features.deals.dealsModule
import com.prilelin.client.features.deals.filter.dealsFilterModule
import com.prilelin.client.features.deals.filtereddeals.filteredDealsModule
import com.prilelin.client.features.editdealdatafields.editDealDataFieldsModule
import com.prilelin.client.features.editmorefeatures.editMoreFeaturesModule
import com.prilelin.client.features.emailtracking.emailTrackingModule
import com.prilelin.client.features.eventdetails.eventDetailsModule
import com.prilelin.client.features.files.filesModule
import com.prilelin.client.features.importcontacts.importContactsModule
import com.prilelin.client.features.interactions.interactionsHostModule
import com.prilelin.client.features.interactions.page.interactionsModule
import com.prilelin.client.features.liveprofile.liveProfileModule
import com.prilelin.client.features.messagedetails.messageDetailsModule
import com.prilelin.client.features.messagewebform.messageWebFormModule
import com.prilelin.client.features.morefeatures.getMoreFeaturesModule
import com.prilelin.client.features.newcontact.newContactModule
import com.prilelin.client.features.newdealdetails.newDealDetailsModule
import com.prilelin.client.features.notedetails.noteDetailsModule
import com.prilelin.client.features.notifications.notificationsModule
import com.prilelin.client.features.notifications.activity.activityNotificationsModule
import com.prilelin.client.features.notifications.dailyalert.dailyAlertNotificationsModule
import com.prilelin.client.features.notifications.task.taskNotificationsModule
import com.prilelin.client.features.onboarding.onboardingModule
import com.prilelin.client.features.resetpassword.resetPasswordModule
import com.prilelin.client.features.settings.settingsModule
import com.prilelin.client.features.shareviapromotion.shareViaPromotionModule
import com.prilelin.client.features.signin.signInModule
import com.prilelin.client.features.signup.signUpModule
import com.prilelin.client.features.socialinfo.signals.page.signalsPageModule
import com.prilelin.client.features.socialinfo.social.socialDataModule
import com.prilelin.client.features.taskdetails.taskDetailsModule
import com.prilelin.client.features.tasks.tasksHostModule
import com.prilelin.client.features.tasks.filter.tasksFilterModule
import com.prilelin.client.features.tasks.filteredtasks.filteredTasksModule
import com.prilelin.client.features.tasks.page.tasksModule
import com.prilelin.client.features.threaddetails.threadDetailsModule
import com.prilelin.client.features.trackinghistory.trackingHistoryModule
import com.prilelin.client.features.webformdetails.webformDetailsModule
import com.prilelin.client.features.webformrespond.webformRespondHostModule
import com.prilelin.client.features.webformrespond.page.webformRespondDetailsModule
import com.prilelin.client.features.webforms.webformsModule
import com.prilelin.client.features.workflowleads.workflowLeadsModule
import com.prilelin.client.features.workflows.workflowsModule
import com.prilelin.client.main.mainModule

val modules = listOf(
    activityNotificationsModule,
    addEditCallModule,
    addEditContactDataPageModule,
    getAddEditContactModule(),
    addEditCustomActivityModule,
    addEditDealModule,
    addEditEventModule,
    addEditNewDealModule,
    addEditNoteModule,
    addEditTagsModule,
    addEditTaskModule,
    addMessageModule,
    agendaModule,
    agendaFilterModule,
    analyticsModule,
    appModule,
    calendarModule,
    callDetailsModule,
    changeLogModule,
    chooseContactsModule,
    chooseDealsModule,
    chooseDealPipelineModule,
    chooseGroupsModule,
    choosePipelineModule,
    chooseTagsModule,
    chooseUsersModule,
    companyContactsModule,
    companyInfoModule,
    contactBioModule,
    contactDataFieldsModule,
    contactDataPageModule,
    contactModule,
    contactPrivacyModule,
    contactReminderModule,
    contactsCategoriesModule,
    contactsFilterModule,
    contactsModule,
    contactsSavedSearchesModule,
    contactsTagsModule,
    contactsWorkflowsModule,
    customActivityDetailsModule,
    customEventRepetitionModule,
    dailyAlertNotificationsModule,
    dealDataFieldsModule,
    dealDetailsModule,
    dealsFilterModule,
    dealsModule,
    editDealDataFieldsModule,
    editMoreFeaturesModule,
    emailTrackingModule,
    eventDetailsModule,
    importContactsModule,
    interactionsModule,
    interactionsHostModule,
    featuresModule,
    filesModule,
    filteredDealsModule,
    filteredTasksModule,
    liveProfileModule,
    mainModule,
    messageDetailsModule,
    messageWebFormModule,
    getMoreFeaturesModule(),
    navigationModule,
    newContactModule,
    newDealDetailsModule,
    networkModule,
    noteDetailsModule,
    notificationsModule,
    onboardingModule,
    persistenceModule,
    repositoriesModule,
    resetPasswordModule,
    settingsModule,
    shareViaPromotionModule,
    signalsPageModule,
    signInModule,
    signUpModule,
    socialDataModule,
    taskDetailsModule,
    taskNotificationsModule,
    tasksFilterModule,
    tasksHostModule,
    tasksModule,
    threadDetailsModule,
    todayModule,
    trackingHistoryModule,
    useCasesModule,
    webformDetailsModule,
    webformsModule,
    webformRespondDetailsModule,
    webformRespondHostModule,
    workersModule,
    workflowLeadsModule,
    workflowsModule
)

/**
 * The list Koin starts with in setup.
 */
@JvmName("allModules")
fun getModules() = modules
