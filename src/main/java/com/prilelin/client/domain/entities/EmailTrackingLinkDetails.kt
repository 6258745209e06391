package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Carries the URL and visible text of the link clicked in a tracked email.
 */
data class EmailTrackingLinkDetails(@SerializedName("clicked_link")
                                    val link: String,

                                    @SerializedName("clicked_link_text")
                                    val linkText: String)
