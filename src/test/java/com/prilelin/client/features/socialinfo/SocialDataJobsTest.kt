/*
 * Tests the social data job in two ways. The first resolves SocialDataFeature from Koin for one
 * contact, reads its loaded state, then declines the contact's only profile through two wishes
 * sent in order. The second seeds two contacts and three server-side profiles, launches the app,
 * accepts a name-matched suggestion on one contact's profile and declines an e-mail-matched one on
 * the other contact's social info screen. Each step is checked on screen and also against the
 * server's profiles endpoint, whose "exact", "fuzzy" and "declined" groups show where each profile
 * ended up.
 */
package com.prilelin.client.features.socialinfo

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.features.addeditcontact.FromLauncher
import com.prilelin.client.features.addeditcontact.FromLauncher.all
import com.prilelin.client.features.addeditcontact.FromLauncher.await
import com.prilelin.client.AppRun.frames
import com.prilelin.client.features.addeditcontact.FromLauncher.openContact
import com.prilelin.client.features.addeditcontact.FromLauncher.texts
import com.prilelin.client.features.addeditcontact.FromLauncher.withText
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import com.prilelin.client.features.socialinfo.social.SocialDataFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The social data job through SocialDataFeature and the app's use cases, repositories and Retrofit
 * API against the stand-in server in-process; from the launcher, the profiles the service knows
 * are suggested for the contacts whose name or e-mail they match, and accepted or declined there.
 */
@RunWith(RobolectricTestRunner::class)
class SocialDataJobsTest : JobsTestSetup() {

    @Test
    fun `the social data screen loads the profiles the contact's fields name`() {
        val url = "https://linkedin.com/in/bobstone"
        // The contact carries a single profile URL in its own "linkedin" field with the modifier
        // "other", so the profile comes from the contact's fields rather than from a suggestion.
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"linkedin":[{"value":"$url","modifier":"other"}]}}"""
        )).asJsonObject
        val bobId = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString

        // The contact id is the feature's only parameter; idle() lets the loading finish before
        // the state is read.
        val feature = koin.get<SocialDataFeature> { parametersOf(bobId) }
        idle()

        assertFalse(feature.state.isLoading)
        // The profile list is keyed by network through toMap(), and the contact's URL must appear
        // under the matching network as well as in otherProfiles.
        assertEquals(listOf(url), feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins]?.map { it.profileUrl })
        assertEquals(listOf(SocialNetworksType.Linkedins to url), feature.state.otherProfiles)
        assertEquals(emptyList<Any>(), feature.state.declinedProfiles)

        // Marked incorrect, the profile is declined: read back, it stands in the declined list only.
        feature.accept(SocialDataFeature.Wish.ShowProfileOptions(SocialNetworksType.Linkedins to feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins]!!.single()))
        idle()
        // This wish carries no profile of its own and follows the ShowProfileOptions wish that
        // names one, so the two must be sent in this order.
        feature.accept(SocialDataFeature.Wish.MarkProfileAsIncorrect)
        idle()
        // After the decline the network's entry remains but holds an empty list; a missing entry
        // would give null and fail.
        assertEquals(emptyList<Any>(), feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins])
        assertEquals(listOf(SocialNetworksType.Linkedins to url), feature.state.declinedProfiles.map { it.first to it.second.profileUrl })
    }

    /**
     * Fetches the server's suggestion groups for one contact as raw JSON; each group is keyed by
     * network name.
     */
    private fun suggestions(contactId: String) = JsonParser.parseString(call("GET", "api/v1/contact/$contactId/profiles")).asJsonObject

    @Test
    @Config(qualifiers = "h6000dp") // tall enough for the whole profile to be laid out
    fun `a profile suggested by name is accepted on one contact's profile, one suggested by e-mail is declined on another's social data`() {
        // Unlike the first test, this helper reads "id" directly from the create response.
        fun person(first: String, last: String, email: String) = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}],"email":[{"value":"$email","modifier":"work"}]}}"""
        )).asJsonObject.get("id").asString
        val bob = person("Bob", "Stone", "bob@stone.io")
        val eve = person("Eve", "Moss", "eve@moss.io")
        // The first profile matches the first contact by name, and the second matches the second
        // contact's e-mail in a different letter case. The third matches neither contact and must
        // never be suggested.
        call("POST", "api/v1/profiles", """{"network":"linkedins","url":"https://linkedin.com/in/bobstone","name":"Bob Stone"}""")
        call("POST", "api/v1/profiles", """{"network":"twitters","url":"https://twitter.com/evem","name":"Evie M","email":"EVE@moss.io"}""")
        call("POST", "api/v1/profiles", """{"network":"twitters","url":"https://twitter.com/carl","name":"Carl Dunn","email":"carl@dunn.io"}""")

        val app = FromLauncher.launch()
        val bobProfile = app.openContact("Bob Stone").requireView()
        // Walks up the parents of the URL text until an ancestor contains an accept button, which
        // is the suggestion row; first() throws if no ancestor has one.
        val row = bobProfile.withText("bobstone").let { text -> generateSequence(text) { it.parent as? android.view.View }.first { it.findViewById<android.view.View>(R.id.imageview_itemsuggestedprofile_action_accept) != null } }
        assertFalse("carl" in bobProfile.texts() || "evem" in bobProfile.texts())
        bobProfile.withText(app.get().getString(R.string.suggested_profiles))
        listOf(R.id.imageview_itemsuggestedprofile_action_accept, R.id.imageview_itemsuggestedprofile_action_decline).forEach { id ->
            val button = row.findViewById<android.widget.ImageView>(id)
            // Both action buttons must really be laid out: a drawable, shown, and of non-zero
            // size. The tall screen qualifier on this test is what lets the row be measured fully.
            assertTrue(button.drawable != null && button.isShown && button.width > 0 && button.height > 0)
        }
        row.findViewById<android.view.View>(R.id.imageview_itemsuggestedprofile_action_accept).performClick()
        frames(1_500)
        // Once accepted, no shown accept button is left on the profile.
        assertFalse(bobProfile.all().any { it.isShown && it.id == R.id.imageview_itemsuggestedprofile_action_accept })
        // The server now lists the accepted URL as the only exact match for that network and no
        // longer has any fuzzy suggestion there.
        assertEquals("https://linkedin.com/in/bobstone", suggestions(bob).getAsJsonObject("exact").getAsJsonArray("linkedins").single().asJsonObject.get("url").asString)
        assertEquals(0, suggestions(bob).getAsJsonObject("fuzzy").getAsJsonArray("linkedins").size())

        // Back returns to the launcher list so that the second contact can be opened by name.
        app.get().onBackPressedDispatcher.onBackPressed()
        val eveProfile = app.openContact("Eve Moss").requireView()
        // The social info screen is reached by clicking the profile's social networks container.
        eveProfile.all().first { it.id == R.id.container_itemcontactpersonalinfo_social_networks }.performClick()
        val social = app.await<SocialInfoFragment>().requireView()
        // The same parent walk as before finds the row, this time by its decline button.
        val eveRow = social.withText("evem").let { text -> generateSequence(text) { it.parent as? android.view.View }.first { it.findViewById<android.view.View>(R.id.imageview_itemsuggestedprofile_action_decline) != null } }
        assertTrue("Evie M" in eveRow.texts())
        eveRow.findViewById<android.view.View>(R.id.imageview_itemsuggestedprofile_action_decline).performClick()
        frames(1_500)
        // Declined profiles are listed only after the show-incorrect toggle is clicked.
        social.withText(app.get().getString(R.string.show_incorrected_profiles)).performClick()
        frames(1_000)
        assertTrue(social.texts().toString(), "evem" in social.texts())
        // The declined row no longer offers a shown decline button.
        assertFalse(social.all().any { it.isShown && it.id == R.id.imageview_itemsuggestedprofile_action_decline })
        // The server records the profile as declined for that network and leaves no fuzzy
        // suggestion there.
        assertEquals("https://twitter.com/evem", suggestions(eve).getAsJsonObject("declined").getAsJsonArray("twitters").single().asJsonObject.get("url").asString)
        assertEquals(0, suggestions(eve).getAsJsonObject("fuzzy").getAsJsonArray("twitters").size())
    }
}
