/*
 * Hosts the note details screen. The factory stores the note id, note type, optional deal id, note
 * text and out-event id in argument-backed properties. The view and bindings are resolved lazily
 * from the fragment's Koin scope. In onCreate, the bindings connect to the view before the view
 * starts observing the lifecycle. Creating the view hierarchy and the options menu are handed to
 * the view.
 */
package com.prilelin.client.features.notedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.NoteType
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class NoteDetailsFragment : ScopeFragment() {

    companion object {
        /**
         * Only noteId and noteType use non-null delegates; dealId, note and outEventId may be left
         * null.
         */
        fun newInstance(
            noteId: String,
            noteType: NoteType,
            dealId: String?,
            note: String?,
            outEventId: String?
        ) =
            NoteDetailsFragment().apply {
                this.noteId = noteId
                this.noteType = noteType
                this.dealId = dealId
                this.note = note
                this.outEventId = outEventId
            }
    }

    private var noteId: String by argumentNotNull()
    private var noteType: NoteType by argumentNotNull()
    private var dealId: String? by argument()
    private var note: String? by argument()
    private var outEventId: String? by argument()

    /**
     * Built once, on first access in onCreate. requireActivity() throws if the fragment is not yet
     * attached, so this must not be touched earlier.
     */
    private val mviView: NoteDetailsView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<NoteDetailsView> {
            parametersOf(
                requireActivity() as AppCompatActivity,
                childFragmentManager,
                noteType
            )
        }
    }

    /**
     * Passes the fragment as LifecycleOwner. outEventId goes in separately because
     * NoteDetailsBundle does not carry it.
     */
    private val bindings: AndroidBindings<NoteDetailsView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AndroidBindings<NoteDetailsView>> {
            parametersOf(
                this,
                NoteDetailsBundle(noteId, noteType, dealId, note),
                outEventId
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked, and the view never gets to
        // build its menu.
        setHasOptionsMenu(true)
        // Accessing bindings here also creates mviView, so both exist before onCreateView asks the
        // view for its layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches addObserver in onCreate, so the view stops receiving lifecycle callbacks from
        // this fragment.
        lifecycle.removeObserver(mviView)
    }
}
