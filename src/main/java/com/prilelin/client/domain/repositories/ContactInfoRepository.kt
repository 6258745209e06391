/*
 * Exposes the app version, plus Completable actions that show a location, a web URL or a
 * contact-us screen, or call a phone number.
 */
package com.prilelin.client.domain.repositories

import io.reactivex.Completable
import io.reactivex.Single

interface ContactInfoRepository {
    fun getAppVersion(): Single<String>
    fun showLocation(location: String): Completable
    fun callPhoneNumber(phoneNumber: String): Completable
    fun showWebUrl(webUrl: String): Completable
    fun showContactUs(): Completable
}
