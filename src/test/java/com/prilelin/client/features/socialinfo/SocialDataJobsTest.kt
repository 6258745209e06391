package com.prilelin.client.features.socialinfo

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.features.socialinfo.social.SocialDataFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The social data job through SocialDataFeature and the app's use cases, repositories and Retrofit
 * API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class SocialDataJobsTest : JobsTestSetup() {

    @Test
    fun `the social data screen loads the profiles the contact's fields name`() {
        val url = "https://linkedin.com/in/bobstone"
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"linkedin":[{"value":"$url","modifier":"other"}]}}"""
        )).asJsonObject
        val bobId = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString

        val feature = koin.get<SocialDataFeature> { parametersOf(bobId) }
        idle()

        assertFalse(feature.state.isLoading)
        assertEquals(listOf(url), feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins]?.map { it.profileUrl })
        assertEquals(listOf(SocialNetworksType.Linkedins to url), feature.state.otherProfiles)
        assertEquals(emptyList<Any>(), feature.state.declinedProfiles)

        // Marked incorrect, the profile is declined: read back, it stands in the declined list only.
        feature.accept(SocialDataFeature.Wish.ShowProfileOptions(SocialNetworksType.Linkedins to feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins]!!.single()))
        idle()
        feature.accept(SocialDataFeature.Wish.MarkProfileAsIncorrect)
        idle()
        assertEquals(emptyList<Any>(), feature.state.socialProfilesList.toMap()[SocialNetworksType.Linkedins])
        assertEquals(listOf(SocialNetworksType.Linkedins to url), feature.state.declinedProfiles.map { it.first to it.second.profileUrl })
    }
}
