package com.prilelin.client.features.eventdetails

import android.widget.TextView

/**
 * Whether a list shows all its items (SHOWN) or only the first ones (HIDDEN).
 */
enum class ShowState { SHOWN, HIDDEN }

/**
 * The show-more label offers the opposite of the state: "show less" while everything is shown.
 */
internal fun TextView.setShow(state: ShowState) = ShowMoreNimbleAttendeesTextSetter(this)(state == ShowState.SHOWN)
