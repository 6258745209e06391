/*
 * Compile-time string constants for modifier labels, inlined where used. Each value is lowercase
 * text, and two-word labels keep a single space.
 */
package com.prilelin.client.domain.entities

const val MODIFIER_HOME = "home"
const val MODIFIER_WORK = "work"
const val MODIFIER_BLOG = "blog"
const val MODIFIER_MOBILE = "mobile"
/**
 * Exact spelling matters for comparisons, so "home fax" does not equal "home_fax" or "homefax".
 */
const val MODIFIER_HOME_FAX = "home fax"
const val MODIFIER_WORK_FAX = "work fax"
const val MODIFIER_FACEBOOK = "facebook"
const val MODIFIER_TWITTER = "twitter"
const val MODIFIER_ANGELLIST = "angel list"
const val MODIFIER_INSTAGRAM = "instagram"
const val MODIFIER_FOURSQUARE = "foursquare"
const val MODIFIER_TIKTOK = "tiktok"
const val MODIFIER_LINKEDIN = "linkedin"
const val MODIFIER_YOUTUBE = "youtube"
const val MODIFIER_OTHER = "other"
const val MODIFIER_MAIN = "main"
const val MODIFIER_PERSONAL = "personal"
