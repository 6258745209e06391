/*
 * Maps the view model to display text by passing its respond date to the shared `formatDateTime`
 * helper.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.datetime.formatDateTime

internal object RespondDateFormatter : (WebformRespondDetailsView.ViewModel) -> String? {
    override fun invoke(it: WebformRespondDetailsView.ViewModel): String? {
        return formatDateTime(it.respondDate)
    }
}
