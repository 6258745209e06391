package com.prilelin.client.features.contacts

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.features.addedittags.AddEditTagsFeature
import com.prilelin.client.features.choosetags.ChooseTagsFeature
import com.prilelin.client.features.chooseusers.ChooseUsersFeature
import com.prilelin.client.features.contact.ContactFeature
import com.prilelin.client.features.contactreminder.ContactReminderFeature
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The contacts jobs, each through its feature and the app's use cases (from useCasesModule),
 * repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest : JobsTestSetup() {

    private fun newContact(body: String): String {
        val created = JsonParser.parseString(call("POST", "api/v1/contact", body)).asJsonObject
        return (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
    }

    private fun person(first: String, last: String) = newContact(
        """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}]}}"""
    )

    private fun company(name: String) = newContact(
        """{"record_type":"company","fields":{"company name":[{"value":"$name","modifier":""}]}}"""
    )

    private fun contactsFeature() = ContactsFeature(
        ContactsFeature.State(),
        koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
    ).also { feature -> subscriptions += Observable.wrap(feature.news).subscribe { news += it } }

    @Test
    fun `the list shows a person and a company, finds one by name, stars it and sets its stay-in-touch reminder`() {
        val bobId = person("Bob", "Stone")
        company("Acme")
        val feature = contactsFeature()
        idle()
        assertEquals(setOf("Bob Stone", "Acme"), feature.state.contacts.map { it.fullName }.toSet())

        feature.accept(ContactsFeature.Wish.SearchContacts("Bob"))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })

        val bob = feature.state.contacts.single()
        feature.accept(ContactsFeature.Wish.ChangeContactImportance(bob))
        idle()
        assertTrue(feature.state.contacts.single().isImportant)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        feature.accept(ContactsFeature.Wish.ShowStayInTouchValues(feature.state.contacts.single()))
        idle(200)
        feature.accept(ContactsFeature.Wish.ChangeStayInTouch(RemindPeriodType.Monthly, "2026-12-16T00:00:00"))
        idle()
        assertEquals(30, feature.state.contacts.single().reminder?.period)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"period\":30"))
    }

    @Test
    fun `tags set on a contact filter the list, and a tag with a forbidden character is refused`() {
        val bobId = person("Bob", "Stone")
        person("Eve", "Moss")
        val tags = AddEditTagsFeature(AddEditTagsFeature.State(contactId = bobId), koin.get(), koin.get())
        subscriptions += Observable.wrap(tags.news).subscribe { news += it }
        tags.accept(AddEditTagsFeature.Wish.AddTag("bad;tag"))
        idle(200)
        assertTrue(tags.state.error is ValidationError)
        tags.accept(AddEditTagsFeature.Wish.AddTag("vip"))
        idle(200)
        tags.accept(AddEditTagsFeature.Wish.SaveTags)
        idle()
        assertTrue(news.any { it is AddEditTagsFeature.News.SaveClicked })

        val feature = contactsFeature()
        idle()
        feature.accept(ContactsFeature.Wish.ChangeFilter(ContactsFilterEntity(tag = TagEntity(tagName = "vip"))))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })
    }

    @Test
    fun `the profile opens with the contact, stars it and deletes it`() {
        val bobId = person("Bob", "Stone")
        val profile = ContactFeature(
            ContactFeature.State(contactId = bobId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get()
        )
        subscriptions += Observable.wrap(profile.news).subscribe { news += it }
        profile.accept(ContactFeature.Wish.OpenScreen)
        idle(1200)
        assertEquals("Bob Stone", profile.state.contact?.fullName)

        profile.accept(ContactFeature.Wish.ChangeContactImportance)
        idle()
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        profile.accept(ContactFeature.Wish.DeleteContact)
        idle(200)
        assertTrue(profile.state.wantRemoveContact)
        profile.accept(ContactFeature.Wish.ConfirmContactRemoving)
        idle()
        assertTrue(news.any { it is ContactFeature.News.DeleteContactClicked })
        assertTrue(call("GET", "api/v1/contacts").let { !it.contains(bobId) })
    }

    @Test
    fun `the stay-in-touch period and the pickers check what they are given`() {
        val reminder = ContactReminderFeature()
        subscriptions += Observable.wrap(reminder.news).subscribe { news += it }
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("0"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        assertTrue(reminder.state.error is ValidationError)
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("14"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        assertTrue(news.any { it is ContactReminderFeature.News.SaveClicked && it.period == 14 })

        val tags = ChooseTagsFeature(ChooseTagsFeature.State(), koin.get())
        tags.accept(ChooseTagsFeature.Wish.ChooseTag(TagEntity(tagName = "a|b")))
        idle(200)
        assertTrue(tags.state.error is ValidationError)

        val users = ChooseUsersFeature(ChooseUsersFeature.State(SelectionType.Single), koin.get())
        subscriptions += Observable.wrap(users.news).subscribe { news += it }
        idle()
        val me = users.state.allUsers.single { it.userId == userId }
        users.accept(ChooseUsersFeature.Wish.ChooseUser(me, false))
        idle(200)
        assertTrue(news.any { it is ChooseUsersFeature.News.UsersChosen && it.users.single().userId == userId })
    }
}
