/*
 * Extension helpers that turn strings into UI values: a stable avatar colour from a fixed palette,
 * reply, forward and follow-up text, plain or sanitised HTML via Jsoup, hour/minute pairs and a
 * capitalised first letter. The functions are independent; only the colour lookup reads the shared
 * palette list.
 */
package kotlinx

import android.content.Context
import androidx.core.content.ContextCompat
import com.prilelin.client.common.R
import java.util.Locale
import kotlin.math.abs
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

val avatarColors = listOf(
    R.color.malibu,
    R.color.casablanca,
    R.color.boulder,
    R.color.coral,
    R.color.portage,
    R.color.picton_blue,
    R.color.mandy,
    R.color.kimberly,
    R.color.fern,
    R.color.mandy2,
    R.color.bright_sun,
    R.color.viridian,
    R.color.danube,
    R.color.scorpion,
    R.color.brandy,
    R.color.mandy3,
    R.color.east_side,
    R.color.waikawa_gray,
    R.color.danube2,
    R.color.shuttle_gray
)

fun String.getAvatarColor(context: Context): Int {
    // hashCode may be negative and % keeps its sign, so abs maps it into 0 until size; e.g. -23 %
    // 20 = -3 gives index 3.
    val colorRes = avatarColors[abs(hashCode() % avatarColors.size)]
    return ContextCompat.getColor(context, colorRes)
}

fun String.isDefaultAvatar(): Boolean {
    return contains("default", true)
}

fun String.isLocalAvatar(): Boolean {
    return startsWith("/storage")
}

fun String.getReplyMessageSubject() = "Re: $this"

fun String.getForwardMessageSubject() = "Fwd: $this"

fun String.getReplyMessageText() = "<br/><br/><br/><blockquote style=\"border-left: solid 2px #336699; padding-left: 5px; margin-left: 20px;\">$this</blockquote>"

fun String.getFollowUpTaskName() = "Follow-up: $this"

fun String.fromHtml(): String {
    val document = Jsoup.parse(this)
    return document.wholeText().trim()
}


fun String.cleanHtml(): String {
    // Relaxed allows img src, but removing http and https drops remote image URLs from the output.
    val whiteList = Safelist.relaxed()
        .removeProtocols("img", "src", "http", "https")
    return Jsoup.clean(this, whiteList)
}

fun String.formatNimbleToken(): String = "Nimble token=\"$this\""

fun String.splitTime(): Pair<Int?, Int?> {
    val (hrs, min) = if (isNotEmpty()) {
        // Expects "H:M", e.g. "09:30" gives 9 to 30; no colon or non-digits throw.
        split(":").let { it[0].toInt() to it[1].toInt() }
    } else null to null
    return hrs to min
}

fun String.capitalizeFirst(): String {
    return if (isNotEmpty()) {
        val first = get(0)
        val firstCapitalized = if (first.isLowerCase()) {
            first.titlecase(Locale.getDefault())
        } else {
            first.toString()
        }

        StringBuilder().append(firstCapitalized).append(substring(1)).toString()
    } else this
}
