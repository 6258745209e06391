package com.prilelin.client.common.platform

import android.view.Menu
import android.view.MenuInflater

/**
 * A screen view with an options menu. Its Fragment calls setHasOptionsMenu(true) and forwards
 * onCreateOptionsMenu here.
 */
interface HasMenu {
    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
}
