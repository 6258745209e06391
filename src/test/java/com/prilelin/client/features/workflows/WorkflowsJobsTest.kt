/*
 * Runs the workflow features against the in-process server, partly by driving the features
 * directly and partly by driving the launched app. chooseWorkflow gets the Onboarding pipeline
 * through the chooser feature, person creates contacts, and stageOf reads a contact's current
 * stage back from the server, so each UI step is also checked on the server. The feature tests
 * resolve features from the factories in testModules using positional parameters and advance the
 * loopers with idle. The app tests poll with frames, while row and sheet wait for list rows and
 * bottom sheets to exist before using them. The last test pauses the Choreographer and must
 * unpause it in a finally block.
 */
package com.prilelin.client.features.workflows

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.tap
import com.prilelin.client.AppRun.texts
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.features.contact.ContactFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.navigation.MainCoordinator
import org.koin.core.context.loadKoinModules
import org.robolectric.shadows.ShadowChoreographer
import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetContactUseCase
import com.prilelin.client.dragboard.BoardView
import com.prilelin.client.features.choosepipeline.ChoosePipelineFeature
import com.prilelin.client.features.workflowleads.WorkflowLeadsFeature
import com.prilelin.client.features.workflowleads.WorkflowLeadsFragment
import com.prilelin.client.features.workflowleads.workflowLeadsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The workflow jobs: choose a workflow, its leads board (WorkflowLeadsFragment through its module,
 * bindings, view and the drag board) and a contact's workflows, each feature as FeaturesModule
 * builds it, against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowsJobsTest : JobsTestSetup() {

    /**
     * Test modules add the leads board module plus factories for the three features. Koin passes
     * parametersOf values to these factories by position, so every get call must pass them in the
     * order and with the types destructured here.
     */
    override fun testModules() = listOf(workflowLeadsModule, module {
        // The screens' features as FeaturesModule builds them.
        factory { (stuck: Boolean, assignedTo: UserEntity?) ->
            ChoosePipelineFeature(ChoosePipelineFeature.State(stuck = stuck, assignedTo = assignedTo),
                getContactsPipelinesUseCase = get(), getAgendaStuckLeadPipelinesUseCase = get())
        }
        // A null assignee becomes an empty list and a given one becomes a one-element list.
        factory { (pipeline: ContactsPipelineEntity, stuck: Boolean, assignedTo: UserEntity?) ->
            WorkflowLeadsFeature(
                WorkflowLeadsFeature.State(selectedPipeline = pipeline, assignedTo = assignedTo?.let { listOf(it) } ?: emptyList(), stuck = stuck),
                getContactsColumnFieldsUseCase = get(), updateWorkflowLeadStageUseCase = get(),
                exitWorkflowLeadSuccessfulUseCase = get(), exitWorkflowLeadUnsuccessfulUseCase = get(),
                deleteWorkflowLeadUseCase = get(), undoWorkflowLeadStageUseCase = get(), getWorkflowLeadsUseCase = get(),
                getStageLeadsUseCase = get(), getUsersUseCase = get())
        }
        // A null pipeline id leaves no pipeline expanded in the initial state.
        factory { (contact: ContactEntity, pipelineId: String?) ->
            WorkflowsFeature(WorkflowsFeature.State(contact = contact, expandedPipelineId = pipelineId),
                getContactPipelinesUseCase = get(), getContactsPipelinesUseCase = get(), updateWorkflowLeadStageUseCase = get(),
                exitWorkflowLeadSuccessfulUseCase = get(), exitWorkflowLeadUnsuccessfulUseCase = get(),
                deleteWorkflowLeadUseCase = get(), undoWorkflowLeadStageUseCase = get(), getContactsFieldsUseCase = get(),
                getUsersUseCase = get())
        }
    })

    /**
     * Reads the new contact's id from the first element of a "resources" array when there is one,
     * and otherwise from the response object itself.
     */
    private fun person(first: String, last: String): String {
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}]}}"""
        )).asJsonObject
        return (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
    }

    /** The workflow chooser as the Workflows tab opens it; returns the workflow it hands on. */
    private fun chooseWorkflow(): ContactsPipelineEntity {
        // Not stuck and with no assignee, as the Workflows tab opens the chooser.
        val chooser = koin.get<ChoosePipelineFeature> { parametersOf(false, null) }
        // News are collected from before the first idle, so the PipelineChosen news sent after the
        // wish below is caught.
        val chosen = newsOf(chooser.news)
        idle()
        // single() throws unless exactly one loaded pipeline is named Onboarding.
        val onboarding = chooser.state.pipelines.single { it.name == "Onboarding" }
        chooser.accept(ChoosePipelineFeature.Wish.ChoosePipeline(onboarding, false))
        idle(100)
        // The cast fails unless the only news emitted is PipelineChosen, which carries the chosen
        // workflow back to the caller.
        return (chosen.single() as ChoosePipelineFeature.News.PipelineChosen).pipeline
    }

    /**
     * Finds the contact's log entry for this pipeline, giving null when there is none or more than
     * one. It returns the name of the last transition's target stage, and null at any missing link
     * in the chain; last() throws if the transitions array is empty.
     */
    private fun stageOf(contactId: String, pipelineId: String): String? =
        JsonParser.parseString(call("GET", "api/v1/contacts/$contactId/pipelines_log")).asJsonObject
            .getAsJsonArray("pipelines").map { it.asJsonObject }.singleOrNull { it.get("pipeline_id").asString == pipelineId }
            ?.getAsJsonArray("transitions")?.last()?.asJsonObject?.getAsJsonObject("to_stage")?.get("name")?.asString

    @Test
    fun `a workflow chosen from the list opens its leads board, where a lead dragged to the next stage moves there`() {
        val workflow = chooseWorkflow()
        // Destructuring takes the workflow's first two stages and throws if it has fewer than two.
        val (new, contacted) = workflow.stages
        val carl = person("Carl", "Diaz")
        // The lead is placed in the first stage on the server before the board opens, so the
        // board's first load shows it.
        call("POST", "api/v2/leads/$carl/${workflow.pipelineId}/move", """{"stage_id":"${new.stageId}"}""")

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        val fragment = WorkflowLeadsFragment.newInstance(workflow, false, null)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle(1500)
        val board = fragment.requireView().findViewById<BoardView>(R.id.boardview_workflowleads)
        // One column per stage that is not final.
        val open = workflow.stages.filter { !it.isFinal() }
        assertEquals(open.map { it.name }, open.indices.map {
            board.getHeaderView(it)!!.findViewById<TextView>(R.id.textview_workflowleadsheader_stage_name).text.toString()
        })
        val firstColumn = board.getRecyclerView(0)
        // With a single lead in the first stage, the column's first child is that lead's card.
        val card = firstColumn.getChildAt(0)
        assertEquals("Carl Diaz", card.findViewById<TextView>(R.id.textview_itemworkflowlead_name).text.toString())

        // Long press on Carl's card, carry it onto the next stage's column and let go.
        fun boardX(view: View): Float { var x = 0f; var v: View? = view; while (v != null && v !== board) { x += v.left; v = v.parent as? View }; return x - board.scrollX }
        // The same sum of top offsets, with no scroll correction.
        fun boardY(view: View): Float { var y = 0f; var v: View? = view; while (v != null && v !== board) { y += v.top; v = v.parent as? View }; return y }
        val down = SystemClock.uptimeMillis()
        val startX = boardX(card) + card.width / 2f
        val startY = boardY(card) + card.height / 2f
        board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, startY, 0))
        // Runs the main looper past the system long-press timeout with a 200 ms margin, so the
        // long press fires and the drag has started before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        val target = board.getRecyclerView(1)
        // The drop point lies just inside the top-left of the second column.
        val toX = boardX(target) + 20f
        val toY = boardY(target) + 10f
        // Each event shares the same down time, so the board reads the three events as one
        // gesture.
        board.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0))
        board.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0))
        idle(1500)

        // The server now places the lead in the second stage.
        assertEquals(contacted.name, stageOf(carl, workflow.pipelineId))
        // The board is loaded again from the server: Carl stands in the second column only.
        assertEquals(0, board.getAdapter(0).itemCount)
        assertEquals("Carl Diaz", board.getRecyclerView(1).getChildAt(0).findViewById<TextView>(R.id.textview_itemworkflowlead_name).text.toString())
    }

    @Test
    fun `a contact is added to a workflow on its workflows screen, changes stage, leaves it lost with a reason and the exit is undone`() {
        // The contact is loaded as an entity through the use case, because the WorkflowsFeature
        // factory takes a ContactEntity.
        val dana = koin.get<GetContactUseCase>()(person("Dana", "Fox")).blockingGet()
        val workflows = koin.get<WorkflowsFeature> { parametersOf(dana, null) }
        val news = newsOf(workflows.news)
        idle()
        assertTrue(workflows.state.pipelines.isEmpty())
        val onboarding = workflows.state.contactsPipelines.single { it.name == "Onboarding" }
        // The list of workflows is shown first, then one workflow from it is selected to add the
        // contact.
        workflows.accept(WorkflowsFeature.Wish.ShowWorkflowPipelines)
        workflows.accept(WorkflowsFeature.Wish.SelectWorkflowPipeline(onboarding))
        idle()
        assertTrue(news.contains(WorkflowsFeature.News.ContactToWorkflowAdded))
        // A newly added contact starts in the first stage, New.
        assertEquals(listOf("New"), workflows.state.activePipelines.map { it.transitions.last().toStage?.name })

        // Stages are loaded for the contact's single active workflow before one of them can be
        // chosen.
        workflows.accept(WorkflowsFeature.Wish.ShowPipelineStages(workflows.state.activePipelines.single()))
        idle(100)
        val contacted = workflows.state.pipelineStages.single { it.name == "Contacted" }
        workflows.accept(WorkflowsFeature.Wish.ChangePipelineStage(contacted))
        idle()
        assertEquals("Contacted", workflows.state.activePipelines.single().transitions.last().toStage?.name)

        workflows.accept(WorkflowsFeature.Wish.ShowPipelineStages(workflows.state.activePipelines.single()))
        idle(100)
        // Choosing the lost stage does not move the contact straight away; a lost reason has to be
        // chosen first.
        workflows.accept(WorkflowsFeature.Wish.ChangePipelineStage(workflows.state.pipelineStages.single { it.role.isLost() }))
        idle(100)
        assertTrue(workflows.state.pipelineLostReasonsVisible)
        workflows.accept(WorkflowsFeature.Wish.ChoosePipelineLostReason(workflows.state.pipelineLostReasons.single { it.text == "Not interested" }))
        idle()
        // After exiting as lost, the workflow moves from the active list to the final list.
        assertTrue(workflows.state.activePipelines.isEmpty())
        assertEquals(listOf("Unsuccessful"), workflows.state.finalPipelines.map { it.transitions.last().toStage?.name })
        assertEquals("Unsuccessful", stageOf(dana.id, onboarding.pipelineId))

        // Undoing the exit returns the contact to the stage it held before, both in the feature's
        // state and on the server.
        workflows.accept(WorkflowsFeature.Wish.UndoPipelineStage(workflows.state.finalPipelines.single()))
        idle()
        assertEquals("Contacted", workflows.state.activePipelines.single().transitions.last().toStage?.name)
        assertEquals("Contacted", stageOf(dana.id, onboarding.pipelineId))
    }

    /** Runs the main looper frame by frame (16 ms of clock each), once and then until [done] holds; the contact profile never idles. */
    private fun frames(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // AppRun.frames returns false on timeout, and that becomes an assertion failure here.
        if (!AppRun.frames(timeoutMs, done)) throw AssertionError("timed out")
    }

    /** The row of [list] that shows [label]. */
    private fun row(list: RecyclerView, label: String): View {
        // Set inside the predicate once the row is found; on a timeout frames throws before found
        // is read, so it is never read unset.
        lateinit var found: View
        // Only attached children are searched, so the row must already be on screen.
        frames { (0 until list.childCount).map(list::getChildAt).firstOrNull { label in it.texts() }?.also { found = it } != null }
        return found
    }

    /** The list of the bottom sheet [tag] that [screen] shows. */
    private fun sheet(screen: Fragment, tag: String): RecyclerView {
        // Waits until the sheet's fragment has a view, then takes the list inside it.
        frames { screen.childFragmentManager.findFragmentByTag(tag)?.view != null }
        return screen.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(R.id.recyclerview_bottomlist)
    }

    @Test
    fun `the agenda's Stuck workflow contacts opens a workflow's board with Stuck contacts above it, which opens the filters, as the toolbar's Filters does`() {
        // Binds Coordinator to MainCoordinator so the screens' navigation goes through the main
        // coordinator.
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        val app = AppRun.launchToAgenda()
        fun top() = app.get().screen()
        frames { app.get().findViewById<RecyclerView>(R.id.recyclerview_today_widgets) != null }
        row(app.get().findViewById(R.id.recyclerview_today_widgets), app.get().getString(R.string.stuck_workflow_contacts)).performClick()
        // The chooser screen is recognised by its class simple name, given as a string.
        frames { top()?.javaClass?.simpleName == "ChoosePipelineFragment" && top()!!.view != null }
        row(top()!!.requireView().findViewById(R.id.recyclerview_choosepipeline), "Onboarding").performClick()
        frames { top() is WorkflowLeadsFragment && top()!!.view != null }
        val board = top()!!
        val stuck = board.requireView().findViewById<TextView>(R.id.textview_workflowleads_stuck_contacts)
        frames { stuck.isShown }
        assertEquals(app.get().getString(R.string.stuck_contacts), stuck.text.toString())
        // The toolbar's Filters opens them too; Back closes them.
        frames { !board.requireView().findViewById<View>(R.id.view_workflowleads_loading).isShown }
        board.requireView().findViewById<View>(R.id.menuitem_filters).tap()
        sheet(board, "tag:filters")
        (board.childFragmentManager.findFragmentByTag("tag:filters") as androidx.fragment.app.DialogFragment).requireDialog().onBackPressed()
        // Waiting for the filters fragment to be removed means the label click below opens a new
        // sheet.
        frames { board.childFragmentManager.findFragmentByTag("tag:filters") == null }
        // The stuck-contacts label opens the same filters sheet, under the same tag, as the
        // toolbar item does.
        stuck.performClick()
        sheet(board, "tag:filters")
    }

    @Test
    fun `from a contact's quick navigation its workflows screen adds it to a workflow from the toolbar, shows the stage, changes it from the stage label and goes back by the arrow`() {
        // The contact and the Onboarding workflow exist on the server before the app launches, so
        // the first loads show them.
        val dana = person("Dana", "Fox")
        val onboarding = chooseWorkflow()
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        // The contact profile lays itself out on every frame: the app runs frame by frame.
        ShadowChoreographer.setPaused(true)
        try {
            val app = AppRun.launch()
            fun top() = app.get().screen()
            // Clicks Next on each onboarding page, running frames once per click, until another
            // screen is on top.
            while (top() is OnboardingFragment) {
                top()!!.requireView().findViewById<View>(R.id.button_onboarding_next).performClick()
                frames { true }
            }
            app.get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.Contacts.id, 0)
            frames { top()?.javaClass?.simpleName == "ContactsFragment" && top()!!.view != null }
            row(top()!!.requireView().findViewById(R.id.recyclerview_contacts), "Dana Fox").performClick()
            frames { (top() as? ContactFragment)?.view?.findViewById<View>(R.id.button_quick_nav) != null }
            val profile = top()!!
            profile.requireView().findViewById<View>(R.id.button_quick_nav).performClick()
            row(sheet(profile, "tag:quick_nav_menu"), "Workflows").performClick()
            frames { top() is WorkflowsFragment && top()!!.view != null }
            val screen = top()!!

            val toolbar = screen.requireView().findViewById<Toolbar>(R.id.toolbar_workflows)
            frames { toolbar.menu.findItem(R.id.menuitem_add_to_workflow) != null }
            // Clicks the toolbar's own item view when there is one, and otherwise triggers the
            // item through the menu.
            toolbar.findViewById<View>(R.id.menuitem_add_to_workflow)?.performClick() ?: toolbar.menu.performIdentifierAction(R.id.menuitem_add_to_workflow, 0)
            row(sheet(screen, "tag:workflow_pipelines"), "Onboarding").performClick()
            // Polls the server until the contact stands in the New stage of the workflow.
            frames { stageOf(dana, onboarding.pipelineId) == "New" }
            val list = screen.requireView().findViewById<RecyclerView>(R.id.recyclerview_workflows)
            val pipelineRow = row(list, "Onboarding")
            val stage = pipelineRow.findViewById<TextView>(R.id.textview_itemworkflowpipeline_stage)
            // The stage label reads the stage name after two spaces, a bullet and two more spaces.
            assertEquals("  •  New", stage.text.toString())

            stage.performClick()
            row(sheet(screen, "tag:pipeline_stages"), "Contacted").performClick()
            frames { stageOf(dana, onboarding.pipelineId) == "Contacted" }
            // The list must be redrawn with the new stage, not only changed on the server.
            frames { "  •  Contacted" in list.texts() }

            // The back arrow returns to the profile.
            (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().tap()
            frames { top() is ContactFragment && top()!!.view != null }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }
}
