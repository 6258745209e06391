package android.content.res

/** Maps to `com.prilelin.client.common.R.id.day` */
fun Resources.getDatePickerDayIdentifier(): Int = getIdentifier("day", "id", "android")
