/*
 * Hosts the add/edit note screen: the fragment keeps its inputs as delegated properties, then
 * injects a view and bindings from its Koin scope, passing those values as parameters. onCreate
 * sets the bindings up against the view and registers the view as a lifecycle observer. View
 * creation and the options menu are both handed to the view.
 */
package com.prilelin.client.features.addeditnote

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
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditNoteFragment : ScopeFragment() {

    /**
     * Resolved lazily on first access, so the activity and the screen and note types must already
     * be available; being scoped, one instance serves the fragment's scope.
     */
    private val mviView: AddEditNoteView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, screenType, noteType) }
    /**
     * Also lazy: the bundle is built from the property values at first access, which happens in
     * onCreate.
     */
    private val bindings: AndroidBindings<AddEditNoteView> by inject {
        parametersOf(
            this,
            screenType,
            AddEditNoteBundle(noteId, contact, note, dealId, noteType, backToDetails),
            outEventId,
            inEventId
        )
    }

    private var screenType: ScreenType by argumentNotNull()
    private var noteId: String? by argument()
    private var contact: RelatedContactEntity? by argument()
    private var note: String? by argument()
    private var dealId: String? by argument()
    private var noteType: NoteType by argumentNotNull()
    private var backToDetails: Boolean by argumentNotNull()
    private var outEventId: String? by argument()
    private var inEventId: String? by argument()


    companion object {

        // Sets every property right after construction, before the fragment is attached, so the
        // lazy injections later read filled values.
        fun newInstance(
            screenType: ScreenType,
            noteId: String?,
            contact: RelatedContactEntity?,
            note: String?,
            dealId: String?,
            noteType: NoteType,
            backToDetails: Boolean,
            outEventId: String?,
            inEventId: String?
        ) = AddEditNoteFragment().apply {
            this.screenType = screenType
            this.noteId = noteId
            this.contact = contact
            this.note = note
            this.dealId = dealId
            this.noteType = noteType
            this.backToDetails = backToDetails
            this.outEventId = outEventId
            this.inEventId = inEventId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, Android does not call onCreateOptionsMenu below.
        setHasOptionsMenu(true)
        // Evaluating bindings, then mviView, forces both lazy injections; setup links feature and
        // view before onCreateView builds the layout.
        bindings.setup(mviView)
        // Lets the view follow the fragment's lifecycle; onDestroy removes it again.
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
        lifecycle.removeObserver(mviView)
    }
}
