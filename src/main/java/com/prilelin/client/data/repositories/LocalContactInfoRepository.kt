/*
 * Opens the phone dialer, a Google Maps search, a browser page or the Intercom messenger by
 * launching from the held Context. Each action runs only when its Completable is subscribed, and
 * it completes once the launch call returns. getAppVersion just emits the string given to the
 * constructor.
 */
package com.prilelin.client.data.repositories

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilelin.client.domain.repositories.ContactInfoRepository
import io.intercom.android.sdk.Intercom
import io.reactivex.Completable
import io.reactivex.Single

class LocalContactInfoRepository(private val context: Context, private val appVersion: String) : ContactInfoRepository {

    override fun callPhoneNumber(phoneNumber: String): Completable = Completable.create {

        // ACTION_DIAL only fills in the number in the dialer and does not place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)

        if (!it.isDisposed) it.onComplete()
    }

    override fun showLocation(location: String): Completable = Completable.create {

        // The geo URI with coordinates 0,0 and a q parameter asks the map app to search for the
        // text. Uri.encode escapes it first, so "Main St 5" becomes "Main%20St%205".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(location)}"))
            .setPackage("com.google.android.apps.maps")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)

        if (!it.isDisposed) it.onComplete()
    }

    override fun showWebUrl(webUrl: String): Completable = Completable.create {

        var url = webUrl

        if (!webUrl.startsWith("https://") && !webUrl.startsWith("http://")) {
            url = "http://$url"
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)

        if (!it.isDisposed) it.onComplete()
    }

    override fun showContactUs(): Completable = Completable.create {

        Intercom.client().present()

        if (!it.isDisposed) it.onComplete()
    }

    override fun getAppVersion(): Single<String> = Single.just(appVersion)
}
