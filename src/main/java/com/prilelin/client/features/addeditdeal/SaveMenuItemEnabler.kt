/*
 * Returns a callback that sets the given menu item's enabled state to each Boolean it receives.
 */
package com.prilelin.client.features.addeditdeal

import android.view.MenuItem

internal fun SaveMenuItemEnabler(item: MenuItem): (Boolean) -> Unit {
    return { enabled -> item.isEnabled = enabled }
}
