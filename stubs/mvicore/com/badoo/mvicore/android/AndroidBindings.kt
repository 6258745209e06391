// Stands in for MVICore's AndroidBindings (com.badoo.mvicore.android), written from the app's
// callers: the *Bindings classes bind news in init and view <-> feature in setup(view), which the
// Fragments (and MainActivity) call from onCreate with themselves as the lifecycle owner.
package com.badoo.mvicore.android

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.Binder

/** Its binder holds every connection from ON_CREATE to ON_DESTROY of [lifecycleOwner]. */
abstract class AndroidBindings<T : Any>(lifecycleOwner: LifecycleOwner) {

    protected val binder = Binder(lifecycleOwner.lifecycle)

    abstract fun setup(view: T)
}
