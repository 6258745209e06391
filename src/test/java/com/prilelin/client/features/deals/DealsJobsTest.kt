/*
 * Drives the deal screens end to end, with each feature built through Koin from the app's own use
 * cases. Some tests push Wishes into a feature and read its state and News. Others launch
 * MainActivity and tap real views. Deals are seeded and checked with raw HTTP calls to the v1 and
 * v2 deal endpoints, so each assertion compares what the screen or feature did with what the
 * server stored. Almost every test first gets a v1 or v2 pipeline from choosePipeline, and the
 * launcher tests share openPipeline, tap, sheet, awaitForm and openDataFieldsEdit, which wait with
 * settle or quiet before touching any view.
 */
package com.prilelin.client.features.deals

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.row
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.dragAtEnd
import com.prilelin.client.AppRun.quiet
import com.prilelin.client.AppRun.settle
import com.prilelin.client.AppRun.shown
import com.prilelin.client.AppRun.texts
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.features.dealdetails.DealDetailsFragment
import com.prilelin.client.features.dealdetails.DealDetailsView
import com.prilelin.client.features.dealdetails.LostReasonDialogListener
import com.prilelin.client.common.platform.ui.LostDealReasonBottomDialog
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.main.MainActivity
import com.prilelin.client.navigation.MainCoordinator
import org.koin.core.context.loadKoinModules
import org.robolectric.android.controller.ActivityController
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealFieldsSharedEvent
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.features.addeditdeal.AddEditDealBundle
import com.prilelin.client.features.addeditdeal.AddEditDealFeature
import com.prilelin.client.features.addeditdeal.AddEditDealFragment
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealBundle
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature
import com.prilelin.client.features.changelog.ChangeLogFeature
import com.prilelin.client.features.dealdatafields.DealDataFieldsFeature
import com.prilelin.client.features.dealdatafields.DealDataFieldsFragment
import com.prilelin.client.features.dealdatafields.DealDataFieldsNavigationEvent
import com.prilelin.client.features.deals.filter.DealsFilterFeature
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFeature
import com.prilelin.client.features.choosedealpipeline.ChooseDealPipelineFeature
import com.prilelin.client.features.dealdetails.DealDetailsFeature
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFeature
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * The deal jobs, each through its feature as FeaturesModule builds it, with the app's use cases,
 * repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class DealsJobsTest : JobsTestSetup() {

    /**
     * Each factory destructures its Koin parameters by position, so every parametersOf call below
     * must pass its values in the same order and with the same types as the lambda here; otherwise
     * the get call fails or builds the feature from the wrong values.
     */
    override fun testModules() = listOf(module {
        // The screens' features as FeaturesModule builds them.
        factory { (contact: ContactEntity?, type: ChoosePipelineType, stuck: Boolean) ->
            ChooseDealPipelineFeature(ChooseDealPipelineFeature.State(contact = contact, type = type, stuck = stuck),
                getNewDealPipelinesUseCase = get(), getPipelinesUseCase = get(), getAgendaStuckDealPipelinesUseCase = get())
        }
        // pipelineId is derived from the bundle's pipeline, so an edit bundle that carries no
        // pipeline, like the one the first test builds for editing, starts with a null pipelineId.
        factory { (screenType: ScreenType, bundle: AddEditDealBundle) ->
            AddEditDealFeature(
                AddEditDealFeature.State(screenType = screenType, activityId = bundle.activityId, primaryContact = bundle.contact,
                    pipeline = bundle.pipeline, stage = bundle.stage, pipelineId = bundle.pipeline?.pipelineId,
                    backToDetails = bundle.backToDetails, convertWorkflow = bundle.convertWorkflow),
                createDealUseCase = get(), updateDealUseCase = get(), getActivityUseCase = get(),
                getPipelinesUseCase = get(), getCurrentUserUseCase = get())
        }
        // Tests pass newPipelineSelected as false for a v1 board, which fills state.deals, and as
        // true for a v2 board, which fills state.newDeals.
        factory { (pipelineId: String, newPipelineSelected: Boolean, stuck: Boolean) ->
            DealsFeature(DealsFeature.State(pipelineId = pipelineId, newPipelineSelected = newPipelineSelected, stuck = stuck),
                getDealFieldsUseCase = get(), getDealsFilterUseCase = get(), getPipelinesUseCase = get(),
                getDealsUseCase = get(), getNewDealPipelinesUseCase = get(), getNewDealsUseCase = get())
        }
        // The State is built positionally from stage id, stage label and filter; the first test
        // hands in the board's own loaded filter, so the stage list is filtered the same way as
        // the board.
        factory { (stageId: String, stageName: String, filter: DealsFilterEntity) ->
            FilteredDealsFeature(FilteredDealsFeature.State(stageId, stageName, filter),
                getDealFieldsUseCase = get(), getDealsUseCase = get(), getStagedNewDealsUseCase = get(), getNewDealsUseCase = get())
        }
        factory { (activityId: String) ->
            DealDetailsFeature(DealDetailsFeature.State(activityId = activityId),
                getActivityTypesUseCase = get(), getActivityUseCase = get(), wonDealUseCase = get(),
                lostDealUseCase = get(), activeDealUseCase = get(), deleteActivityUseCase = get())
        }
        // The v2 details feature takes the most use cases here, including file choosing, uploading
        // and a permission helper; the tests give it longer idle times after creation than the v1
        // details.
        factory { (activityId: String) ->
            NewDealDetailsFeature(NewDealDetailsFeature.State(activityId),
                getDealFieldsUseCase = get(), getPipelinesUseCase = get(), getUsersUseCase = get(), getActivityUseCase = get(),
                winDealUseCase = get(), lostDealUseCase = get(), undoNewDealUseCase = get(), deleteActivityUseCase = get(),
                getCalendarsUseCase = get(), getActivityTypesUseCase = get(), getOverdueActivitiesUseCase = get(),
                getProceedingsUseCase = get(), updateActivityImportanceUseCase = get(), updateActivityCompletionUseCase = get(),
                chooseFileUseCase = get(), uploadFileUseCase = get(), updateDealUseCase = get(), rxPermission = get())
        }
        // The change log needs both the activity id and the deal id, in that order, matching the
        // parametersOf call in the v2 test.
        factory { (activityId: String, dealId: String) ->
            ChangeLogFeature(ChangeLogFeature.State(activityId, dealId),
                getUsersUseCase = get(), getDealFieldsUseCase = get(), getProceedingsUseCase = get())
        }
        // Built from the filter the board hands on in its ShowDealsFilterClicked news, so the
        // filter screen starts from the board's current settings.
        factory { (filter: DealsFilterEntity) ->
            DealsFilterFeature(DealsFilterFeature.State(filter = filter),
                getPipelinesUseCase = get(), getNewDealPipelinesUseCase = get(), getAllUsersUseCase = get(), updateDealsFilterUseCase = get())
        }
        factory { (dealId: String) ->
            DealDataFieldsFeature(DealDataFieldsFeature.State(dealId),
                getUsersUseCase = get(), getDealFieldsUseCase = get(), getActivityUseCase = get(), updateDealUseCase = get())
        }
        // The countries list comes from the same string array whose size the country sheet test
        // compares against.
        factory { (activityId: String) ->
            EditDealDataFieldsFeature(
                EditDealDataFieldsFeature.State(activityId = activityId,
                    countries = RuntimeEnvironment.getApplication().resources.getStringArray(R.array.countries).asList()),
                getUsersUseCase = get(), getDealFieldsUseCase = get(), getActivityUseCase = get(),
                getCompanySuggestionsUseCase = get(), updateDealUseCase = get())
        }
    })

    /** The pipeline chooser as the add-deal button opens it; returns what it hands on. */
    private fun choosePipeline(newPipeline: Boolean): ChooseDealPipelineFeature.News {
        // Positional values match the chooser factory: no contact, the add-new-deal type and not
        // stuck.
        val chooser = koin.get<ChooseDealPipelineFeature> { parametersOf(null, ChoosePipelineType.AddNewDeal, false) }
        // Subscribing before any wish means the single chosen-pipeline news cannot be emitted
        // before it is collected.
        val chosen = newsOf(chooser.news)
        // Lets the chooser load both pipeline lists; if they were still empty, first() below would
        // throw NoSuchElementException.
        idle()
        chooser.accept(
            if (newPipeline) ChooseDealPipelineFeature.Wish.ChooseNewDealPipeline(chooser.state.newPipelines.first())
            else ChooseDealPipelineFeature.Wish.ChoosePipeline(chooser.state.pipelines.first())
        )
        // Gives the choice time to turn into news before it is read.
        idle(100)
        // single() throws unless exactly one news item came out. Callers cast it to PipelineChosen
        // or NewDealPipelineChosen, and a cast to the other kind throws ClassCastException.
        return chosen.single()
    }

    @Test
    fun `a deal in the chosen pipeline, a blank name is refused, the deal shows on the board and its stage, moves stage, is won, lost with a reason, reopened and deleted`() {
        // The v1 pipeline chosen here carries its stages, which the board and stage checks below
        // rely on.
        val pipeline = (choosePipeline(newPipeline = false) as ChooseDealPipelineFeature.News.PipelineChosen).pipeline
        val form = koin.get<AddEditDealFeature> { parametersOf(ScreenType.Add, AddEditDealBundle(null, null, pipeline, null, false, false)) }
        // Collects the form's news from here on, so DealSaved can be picked out after the second
        // save.
        val saved = newsOf(form.news)
        idle()
        // A name of only spaces counts as blank: the save that follows must end in a
        // ValidationError.
        form.accept(AddEditDealFeature.Wish.ChangeName("   "))
        // Lets the name change reach the form's state before SaveDeal reads it; the same pause
        // follows each change below.
        idle(200)
        form.accept(AddEditDealFeature.Wish.SaveDeal)
        idle(200)
        assertTrue(form.state.error is ValidationError)
        form.accept(AddEditDealFeature.Wish.ChangeName("Acme renewal"))
        form.accept(AddEditDealFeature.Wish.ChangeAmount("1200"))
        idle(200)
        form.accept(AddEditDealFeature.Wish.SaveDeal)
        idle()
        // Exactly one DealSaved is required, which also shows that the refused save emitted none.
        val deal = saved.filterIsInstance<AddEditDealFeature.News.DealSaved>().single().deal
        // Destructuring needs at least two stages; the new deal lands in the first, and the edit
        // moves it to the second.
        val (first, second) = pipeline.stages

        val board = koin.get<DealsFeature> { parametersOf(pipeline.pipelineId, false, false) }
        idle()
        // Board state is one entry per stage; single() requires exactly one entry for the first
        // stage, and its only deal must be the one just saved.
        assertEquals(listOf("Acme renewal"), board.state.deals.single { it.stage.id == first.id }.deals.deals.map { it.name })
        // The !! requires the board to have loaded its filter by now.
        val stageList = koin.get<FilteredDealsFeature> { parametersOf(first.id, first.label, board.state.filter!!) }
        idle()
        assertEquals(listOf(deal.dealId), stageList.state.deals.map { it.dealId })

        // An edit bundle carrying only the deal's activity id; the form loads the rest, as the
        // name check below shows.
        val edit = koin.get<AddEditDealFeature> { parametersOf(ScreenType.Edit, AddEditDealBundle(deal.activityId, null, null, null, true, false)) }
        idle()
        assertEquals("Acme renewal", edit.state.name)
        edit.accept(AddEditDealFeature.Wish.ChangeStage(second))
        idle(200)
        edit.accept(AddEditDealFeature.Wish.SaveDeal)
        idle()
        // The board does not pick up the stage change on its own here; LoadDeals reloads it before
        // the deal is looked for in the second stage.
        board.accept(DealsFeature.Wish.LoadDeals)
        idle()
        assertEquals(listOf(deal.dealId), board.state.deals.single { it.stage.id == second.id }.deals.deals.map { it.dealId })

        val details = koin.get<DealDetailsFeature> { parametersOf(deal.activityId) }
        idle()
        // The details read from the server show the stage the edit saved.
        assertEquals(second.id, details.state.stage?.id)
        // WonDeal only opens the won-reason step, shown by wonReasonVisible; nothing is saved
        // until SaveWonReason.
        details.accept(DealDetailsFeature.Wish.WonDeal)
        idle(100)
        assertTrue(details.state.wonReasonVisible)
        details.accept(DealDetailsFeature.Wish.SaveWonReason("1500", getTodayDealDate(), "Best offer"))
        idle()
        assertEquals(DealStatusType.Won, details.state.status)
        // The won reason's amount replaces the 1200 typed on the form, so the details read 1500.
        assertEquals("1500", details.state.amount)
        details.accept(DealDetailsFeature.Wish.LostDeal)
        idle(100)
        details.accept(DealDetailsFeature.Wish.SaveLostReason(getTodayDealDate(), "Budget cut"))
        idle()
        assertEquals(DealStatusType.Lost, details.state.status)
        // The reason goes to the server as a note on the deal.
        val sent = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
        // Reading each request's body consumes it, so this check can only run once per drained
        // request.
        assertTrue(sent.any { it.path == "/api/deals/notes" && it.body.readUtf8().contains("Budget cut") })
        // Reopening a lost deal returns its status to Active.
        details.accept(DealDetailsFeature.Wish.ReopenDeal)
        idle()
        assertEquals(DealStatusType.Active, details.state.status)
        // Subscribed after the earlier steps, so only news from the delete onward is collected.
        val detailsNews = newsOf(details.news)
        details.accept(DealDetailsFeature.Wish.DeleteDeal)
        idle()
        assertTrue(detailsNews.contains(DealDetailsFeature.News.DealDeleted))
        // call returns the response body as text; a deleted deal answers with a not-found message.
        assertTrue(call("GET", "api/v1/deals/${deal.dealId}").contains("not found"))
    }

    @Test
    fun `a v2 deal is created in the chosen pipeline, opens, moves stage, is won, lost with a reason, reopened, shows its change log and is deleted`() {
        // The v2 pipeline from the chooser carries its stages and lost reasons, used further down.
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        val form = koin.get<AddEditNewDealFeature> { parametersOf(ScreenType.Add, AddEditNewDealBundle(null, null, pipeline, null, false, false)) }
        val saved = newsOf(form.news)
        idle()
        // An empty name is refused the same way as a name of spaces in the v1 test.
        form.accept(AddEditNewDealFeature.Wish.ChangeName(""))
        idle(200)
        form.accept(AddEditNewDealFeature.Wish.SaveDeal)
        idle(200)
        assertTrue(form.state.error is ValidationError)
        form.accept(AddEditNewDealFeature.Wish.ChangeName("Globex pilot"))
        idle(200)
        form.accept(AddEditNewDealFeature.Wish.SaveDeal)
        idle()
        val deal = saved.filterIsInstance<AddEditNewDealFeature.News.DealSaved>().single().deal

        // true selects the v2 board, whose deals are grouped in state.newDeals.
        val board = koin.get<DealsFeature> { parametersOf(pipeline.pipelineId, true, false) }
        idle()
        // The new deal lands in the first column, and that column's stage is kept for the stage
        // and change-log checks.
        val firstStage = board.state.newDeals.first().stage
        assertEquals(listOf("Globex pilot"), board.state.newDeals.first().deals.map { it.subject })

        val details = koin.get<NewDealDetailsFeature> { parametersOf(deal.activityId) }
        // The v2 details load many things at once, hence the longer wait before reading name and
        // stage.
        idle(1500)
        assertEquals("Globex pilot", details.state.name)
        assertEquals(firstStage.stageId, details.state.stage?.stageId)
        // The target stage differs from the current one and is neither won nor lost, so the
        // ChangeStage is an ordinary move.
        val next = details.state.stages.first { it.stageId != firstStage.stageId && !it.role.isWon() && !it.role.isLost() }
        details.accept(NewDealDetailsFeature.Wish.ChangeStage(next))
        idle()
        assertEquals(next.stageId, details.state.stage?.stageId)

        details.accept(NewDealDetailsFeature.Wish.WonDeal)
        idle(100)
        details.accept(NewDealDetailsFeature.Wish.SaveWonReason("900", getTodayDealDate(), "Signed"))
        idle()
        assertTrue(details.state.isWon)
        // UndoDeal takes the deal out of the won state; isWon must then be false.
        details.accept(NewDealDetailsFeature.Wish.UndoDeal)
        idle()
        assertFalse(details.state.isWon)
        // orEmpty().first() throws if the pipeline has no lost reasons, so the server must provide
        // at least one.
        val reason = pipeline.lostReasons.orEmpty().first().text
        details.accept(NewDealDetailsFeature.Wish.LostDeal)
        idle(100)
        // The arguments are date, chosen reason and notes; the asserts below check that the state
        // keeps the chosen reason.
        details.accept(NewDealDetailsFeature.Wish.SaveLostReason(getTodayDealDate(), reason, "Went elsewhere"))
        idle()
        assertTrue(details.state.isLost)
        assertEquals(reason, details.state.lostReason)
        details.accept(NewDealDetailsFeature.Wish.UndoDeal)
        idle()
        assertFalse(details.state.isLost)

        val changeLog = koin.get<ChangeLogFeature> { parametersOf(deal.activityId, deal.dealId) }
        // Gives the change log time to load every entry before it is compared.
        idle(1000)
        val won = details.state.stages.single { it.role.isWon() }
        val lost = details.state.stages.single { it.role.isLost() }
        // Stage changes come newest first. Traced back from the end: the move to the first stage
        // at creation, the move to the chosen next stage, won, undo back to next, lost, and undo
        // back to next. The two undo entries are the ones marked true.
        assertEquals(
            listOf(next.name to true, lost.name to false, next.name to true, won.name to false, next.name to false, firstStage.name to false),
            changeLog.state.changeLogs.flatMap { it.changes }.filter { it.changeType == "stage_change" }.map { it.toStage to (it.isUndo == true) }
        )

        // Subscribed just before the delete so DealDeleted is looked for only among news from that
        // point.
        val detailsNews = newsOf(details.news)
        details.accept(NewDealDetailsFeature.Wish.DeleteDeal)
        idle()
        assertTrue(detailsNews.contains(NewDealDetailsFeature.News.DealDeleted))
        assertTrue(call("GET", "api/v2/deals/${deal.dealId}").contains("not found"))
    }

    /**
     * Flattens every stage column into a set of deal names, so order and duplicates do not count
     * in the board checks.
     */
    private fun boardNames(board: DealsFeature) = board.state.deals.flatMap { it.deals.deals }.map { it.name }.toSet()

    @Test
    fun `the deals filter set to won deals shows only those on the board, and the board opens with it next time`() {
        val pipeline = (choosePipeline(newPipeline = false) as ChooseDealPipelineFeature.News.PipelineChosen).pipeline
        // Creates a v1 deal straight on the server and returns the id from its JSON answer.
        fun deal(name: String) = JsonParser.parseString(call("POST", "api/v1/deals", """{"name":"$name","pipeline_id":"${pipeline.pipelineId}"}"""))
            .asJsonObject.get("id").asString
        deal("Acme renewal")
        // The second deal is marked won on the server, not through the app, before the board
        // opens.
        call("PUT", "api/v1/deals/${deal("Initech upgrade")}", """{"status":"won"}""")
        val board = koin.get<DealsFeature> { parametersOf(pipeline.pipelineId, false, false) }
        val boardNews = newsOf(board.news)
        idle()
        // With the default filter the board lists only the active deal; the won one is hidden.
        assertEquals(setOf("Acme renewal"), boardNames(board))

        board.accept(DealsFeature.Wish.ShowDealsFilter)
        idle(100)
        // single() requires the board to have emitted exactly one ShowDealsFilterClicked, and its
        // filter seeds the filter feature.
        val filter = koin.get<DealsFilterFeature> { parametersOf(boardNews.filterIsInstance<DealsFeature.News.ShowDealsFilterClicked>().single().filter) }
        val filterNews = newsOf(filter.news)
        idle()
        // Opens the status choices before choosing Won.
        filter.accept(DealsFilterFeature.Wish.ShowDealStatuses)
        filter.accept(DealsFilterFeature.Wish.ChangeDealStatus(DealStatusType.Won))
        idle()
        // The filter screen's bindings hand the saved filter to the board.
        board.accept(DealsFeature.Wish.UpdateFilter(filterNews.filterIsInstance<DealsFilterFeature.News.FilterUpdated>().single().filter))
        idle()
        // After the won filter is applied, only the won deal is listed.
        assertEquals(setOf("Initech upgrade"), boardNames(board))

        // A fresh board with the same parameters opens with the won filter, so the filter was
        // stored, not just held in the first board's state.
        val reopened = koin.get<DealsFeature> { parametersOf(pipeline.pipelineId, false, false) }
        idle()
        assertEquals(setOf("Initech upgrade"), boardNames(reopened))
    }

    @Test
    fun `a v2 deal's data fields show on their screen, a choice and a checkbox change there, and the edit screen saves a typed value`() {
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        // Each v2 field value is a list of objects with a value key; the deal starts with a name
        // and one website.
        val dealId = JsonParser.parseString(call("POST", "api/v2/deals",
            """{"pipeline_id":"${pipeline.pipelineId}","fields_values":{"name":[{"value":"Globex pilot"}],"website":[{"value":"globex.com"}]}}""")).asJsonObject.get("id").asString
        // Returns a field's stored values in order, or null when the server no longer has that
        // field.
        fun stored(field: String) = JsonParser.parseString(call("GET", "api/v2/deals/$dealId")).asJsonObject
            .getAsJsonObject("fields_values").getAsJsonArray(field)?.map { it.asJsonObject.get("value").asString }

        // The data fields screen through its module, bindings, view and feature.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        val fragment = DealDataFieldsFragment.newInstance("new_deal|$dealId", null)
        // commitNow attaches the fragment at once, so its view exists when the wait below starts.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle(1500)
        val list = fragment.requireView().findViewById<View>(R.id.dealdatafieldsview_dealdatafields).findViewById<RecyclerView>(R.id.recyclerview_container)
        // Waits, then reads the laid-out row at that position; the !! throws if the row has no
        // view holder yet.
        fun row(position: Int): View { idle(100); return list.findViewHolderForAdapterPosition(position)!!.itemView }
        // The screen lists six data field rows for this deal.
        assertEquals(6, list.adapter!!.itemCount)
        // Tapping row 2, a checkbox, saves at once: the server stores the string true for the NDA
        // field.
        row(2).performClick()
        idle()
        assertEquals(listOf("true"), stored("nda_signed"))
        // Row 1 is a choice field; tapping it opens the values sheet found by its tag below.
        row(1).performClick()
        idle(300)
        val values = fragment.childFragmentManager.findFragmentByTag("tag:field_values")!!.requireView()
        // Walks the sheet's views one depth level per step, each step being the children of the
        // previous level's groups, and stops when a level is empty; the first RecyclerView found
        // is the shallowest.
        val valueList = generateSequence(listOf(values)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<RecyclerView>().first()
        idle(100)
        (0 until valueList.adapter!!.itemCount).map { valueList.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.textview_itemsimpletext).text.toString() == "South" }.performClick()
        idle()
        // The choice is saved to the server, shown on the row and leaves the name field unchanged.
        assertEquals(listOf("South"), stored("region"))
        assertEquals("South", row(1).findViewById<TextView>(R.id.textview_itemworkflowchoicefield_value).text.toString())
        assertEquals(listOf("Globex pilot"), stored("name"))

        // Triggers the toolbar's edit item through the menu rather than its view.
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar_dealdatafields).menu.performIdentifierAction(R.id.menuitem_edit, 0)
        idle(100)
        // The edit tap is seen as a navigation event, and it carries the activity id and the id
        // used to send results back.
        val opened = navigation.filterIsInstance<DealDataFieldsNavigationEvent.EditFieldsClicked>().single()
        val edit = koin.get<EditDealDataFieldsFeature> { parametersOf(opened.activityId) }
        val editNews = newsOf(edit.news)
        idle()
        // Each field's value is a list: the unset contract number holds one empty string, then
        // region, NDA and website hold their stored values.
        assertEquals(listOf(listOf(""), listOf("South"), listOf("true"), listOf("globex.com")), edit.state.fields.take(4).map { it.value })
        // Text fields are changed by field id.
        edit.accept(EditDealDataFieldsFeature.Wish.ChangeTextField("contract_number", "C-2001"))
        // A second value added to the website field's group is saved as the field's second value.
        edit.accept(EditDealDataFieldsFeature.Wish.AddField(edit.state.fields.single { it.fieldId == "website" }.groupId!!))
        idle(100)
        // single() requires exactly one added field, the website value created just above.
        edit.accept(EditDealDataFieldsFeature.Wish.ChangeTextField(edit.state.fields.single { it.isAdded }.fieldId, "globex.org"))
        idle(100)
        edit.accept(EditDealDataFieldsFeature.Wish.SaveFields)
        idle()
        assertTrue(editNews.any { it is EditDealDataFieldsFeature.News.SaveFieldsClicked })
        // Both text changes reach the server in one save; the website keeps its first value and
        // gains the second, in that order.
        assertEquals(listOf(listOf("C-2001"), listOf("globex.com", "globex.org")), listOf(stored("contract_number"), stored("website")))
        // The edit screen's bindings send the saved notice back on the id the data fields screen handed on.
        koin.get<SharedFeature>().accept(UpdateNewDealFieldsSharedEvent(opened.outEventId))
        idle()
        // Row 0, the contract number, shows the saved value once the data fields screen has
        // handled the shared event.
        assertEquals("C-2001", row(0).findViewById<TextView>(R.id.textview_itemworkflowtextfield_value).text.toString())
        // A value deleted on the edit screen is gone on the server once it saves again; the others stay.
        edit.accept(EditDealDataFieldsFeature.Wish.DeleteField("contract_number"))
        // Saving again after the delete is what removes the value on the server.
        edit.accept(EditDealDataFieldsFeature.Wish.SaveFields)
        idle()
        // stored returns null for the deleted field, while region keeps its value.
        assertEquals(listOf(null, listOf("South")), listOf(stored("contract_number"), stored("region")))
        // Reopened, the edit screen saves a change to one of the website's two values with the other.
        val reopened = koin.get<EditDealDataFieldsFeature> { parametersOf(opened.activityId) }
        idle()
        // The last field of that group is the website's second value.
        reopened.accept(EditDealDataFieldsFeature.Wish.ChangeTextField(reopened.state.fields.last { it.groupId == "group_url" }.fieldId, "globex.net"))
        idle(100)
        reopened.accept(EditDealDataFieldsFeature.Wish.SaveFields)
        idle()
        // Only the second website value changed; the first is saved with it unchanged.
        assertEquals(listOf("globex.com", "globex.net"), stored("website"))
    }

    /**
     * Lists the view and all of its descendants, depth first with each parent before its children;
     * a leaf view gives a list of one.
     */
    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the forms' rows to be laid out
    fun `from the launcher, a v2 deal's company and address inputs say what they take, on the new deal form and on the edit data fields screen, and the company typed on the new deal form is saved`() {
        val app = openNewDealForm()

        // What the company and address rows of a screen say: their inputs' hints, and the labels shown above the inputs.
        fun View.view(id: Int) = all().first { it.id == id } as TextView
        // The first list holds the six inputs' hints, in a fixed order. The second holds the texts
        // of those of seven labels that are shown and not blank, so a label counts only once its
        // field has content or is always shown.
        fun View.says() = listOf(R.id.autocompletetextview_itemcompanydealdatafield_company_value, R.id.edittext_itemcompanydealdatafield_title_value,
            R.id.edittext_itemaddressdealdatafield_street_value, R.id.edittext_itemaddressdealdatafield_city_value, R.id.edittext_itemaddressdealdatafield_state_value,
            R.id.edittext_itemaddressdealdatafield_zip_value).map { "${view(it).hint}" } to listOf(R.id.textview_itemcompanydealdatafield_company_label,
            R.id.textview_itemcompanydealdatafield_title_label, R.id.textview_itemaddressdealdatafield_street_label, R.id.textview_itemaddressdealdatafield_city_label,
            R.id.textview_itemaddressdealdatafield_state_label, R.id.textview_itemaddressdealdatafield_zip_label, R.id.textview_itemaddressdealdatafield_country_label)
            .map { view(it) }.filter { it.isShown && it.text.isNotBlank() }.map { "${it.text}" }
        // Focuses the input and types into it, then waits 350 ms of real time before quiet, so
        // handling of the typed text has run before anything is read.
        fun View.type(id: Int, text: String) { view(id).apply { requestFocus(); setText(text) }; Thread.sleep(350); quiet() }
        // The six hints stay the same whatever is typed; only the labels change in the checks
        // below.
        val hints = listOf("Company", "Title", "Street", "City", "State", "ZIP")
        val form = app.awaitForm("AddEditNewDealFragment").requireView()
        // On an empty form only the Country label shows.
        assertEquals(hints to listOf("Country"), form.says())
        (form.all().first { it is EditText && "${it.hint}" == "Deal name" } as EditText).setText("Skerry refit")
        form.type(R.id.autocompletetextview_itemcompanydealdatafield_company_value, "Skerry Ropeworks")
        form.type(R.id.edittext_itemaddressdealdatafield_street_value, "7 Fenian Street")
        form.type(R.id.edittext_itemaddressdealdatafield_city_value, "Dublin")
        // Here the company label repeats the typed name.
        assertEquals(hints to listOf("Skerry Ropeworks", "Street", "City", "Country"), form.says())
        // Tapping save on the new deal form leads to the saved deal's details, which
        // openDataFieldsEdit waits for.
        form.findViewById<Toolbar>(R.id.toolbar_addeditnewdeal).tap(R.id.menuitem_save)

        val edit = app.openDataFieldsEdit().requireView()
        // The company typed on the new deal form was saved with the address.
        assertEquals(hints to listOf("Company", "Street", "City", "Country"), edit.says())
        // Typing a title on the edit screen makes the Title label show, between Company and
        // Street.
        edit.type(R.id.edittext_itemcompanydealdatafield_title_value, "Rigging foreman")
        assertEquals(hints to listOf("Company", "Title", "Street", "City", "Country"), edit.says())
    }

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the form's address row to be laid out
    fun `from the launcher, the new deal form's Country lists the countries, and a deal made with only a street and a country keeps the country and gets no company`() {
        val app = openNewDealForm()
        // The country value view of the address row, read again each time because the screen's
        // views can be rebuilt.
        fun Fragment.country() = requireView().all().first { it.id == R.id.textview_itemaddressdealdatafield_country_value } as TextView
        val form = app.awaitForm("AddEditNewDealFragment")
        (form.requireView().all().first { it is EditText && "${it.hint}" == "Deal name" } as EditText).setText("Skerry refit")
        (form.requireView().all().first { it.id == R.id.edittext_itemaddressdealdatafield_street_value } as EditText).apply { requestFocus(); setText("7 Fenian Street") }
        // The real-time pause and quiet let the typed street register before the country sheet
        // opens.
        Thread.sleep(350)
        quiet()
        form.country().performClick()
        // The sheet lists "Not selected", then each country.
        assertEquals(app.get().resources.getStringArray(R.array.countries).size + 1, sheet(form, "tag:countries").adapter!!.itemCount)
        // Choosing a country row closes the sheet and sets the value view, which the next check
        // reads.
        sheet(form, "tag:countries").row("Germany").performClick()
        quiet()
        assertEquals("Germany", "${form.country().text}")
        form.requireView().findViewById<Toolbar>(R.id.toolbar_addeditnewdeal).tap(R.id.menuitem_save)

        // The saved deal's details, once its change log lists the street; the untouched company row was not sent.
        fun log() = app.get().screen()?.takeIf { it.javaClass.simpleName == "NewDealDetailsFragment" }?.requireView()?.all()
            ?.firstOrNull { it.id == R.id.recyclerview_itemdealchangelog_logs }
        // Waits until a change log entry shows the typed street, which means the save has
        // finished.
        quiet { log()?.texts().orEmpty().any { "7 Fenian Street" in it } }
        // The list of texts is the failure message, so a failing check shows what the log listed.
        assertFalse(log()!!.texts().toString(), log()!!.texts().any { "CUSTOMER" in it })
        // single() requires exactly one v2 deal on the server, the one just made.
        val stored = JsonParser.parseString(call("GET", "api/v2/deals")).asJsonObject.getAsJsonArray("resources").single().asJsonObject.getAsJsonObject("fields_values")
        assertFalse(stored.has("customer"))
        // The site value is itself a JSON string, parsed a second time to read its country.
        assertEquals("Germany", JsonParser.parseString(stored.getAsJsonArray("site").single().asJsonObject.get("value").asString).asJsonObject.get("country").asString)
        // The edit screen reopens with the stored country.
        assertEquals("Germany", "${app.openDataFieldsEdit().country().text}")
    }

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the edit screen's rows to be laid out
    fun `from the launcher, a v2 deal's second company marked present on the edit data fields screen is its only present company once saved`() {
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        // A company value is a JSON string inside the value key, carrying the company name and
        // whether it is primary.
        fun company(name: String, primary: Boolean) = """{"value":"{\"company_name\":\"$name\",\"is_primary\":$primary}"}"""
        // The deal starts with two companies, the first marked primary and the second not.
        val dealId = JsonParser.parseString(call("POST", "api/v2/deals", """{"pipeline_id":"${pipeline.pipelineId}","fields_values":{"name":[{"value":"Globex pilot"}],""" +
            """"customer":[${company("Skerry Ropeworks", true)},${company("Initech", false)}]}}""")).asJsonObject.get("id").asString
        // Each stored company's primary flag, in stored order.
        fun primaries() = JsonParser.parseString(call("GET", "api/v2/deals/$dealId")).asJsonObject.getAsJsonObject("fields_values").getAsJsonArray("customer")
            .map { JsonParser.parseString(it.asJsonObject.get("value").asString).asJsonObject.get("is_primary").asBoolean }
        // first() picks the v2 pipeline among the rows with this name, since v2 pipelines are
        // listed first.
        val app = openPipeline(pipeline.name) { first() }
        settle(shown = { app.shown() }) { "Globex pilot" in app.get().screen()!!.requireView().texts() }
        // Tapping the deal's row on the board opens its details.
        app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_deals).row("Globex pilot").performClick()
        // The deal's two companies are two rows; the second one's Present company control is tapped, then Save.
        val edit = app.openDataFieldsEdit().requireView()
        // last() takes the second company's primary control, since each company has its own row.
        edit.all().last { it.id == R.id.textview_itemcompanydealdatafield_primary_value }.performClick()
        quiet()
        edit.findViewById<Toolbar>(R.id.toolbar_editdealdatafields).tap(R.id.menuitem_save)
        // Waits until the second company reads as primary on the server.
        quiet { primaries()[1] }
        // Marking the second company primary clears the flag on the first.
        assertEquals(listOf(false, true), primaries())
    }

    /** From the launcher, the Create deal form of a new v2 pipeline (the v2 pipelines are listed first). */
    private fun openNewDealForm(): ActivityController<MainActivity> {
        // The pipeline is chosen through the feature first, and only its name is used to find its
        // row in the launched app.
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        val app = openPipeline(pipeline.name) { first() }
        // The add button on the deals toolbar opens the new deal form.
        app.get().screen()!!.requireView().findViewById<Toolbar>(R.id.toolbar_deals).tap(R.id.menuitem_add_deal)
        return app
    }

    /** The screen [name] once its address row is laid out. */
    private fun ActivityController<MainActivity>.awaitForm(name: String): Fragment {
        // Waits until the top screen has the given class name and its address ZIP input is laid
        // out; that row needs the tall screen set by the tests' Config.
        quiet { get().screen()?.javaClass?.simpleName == name && get().screen()!!.requireView().all().any { it.id == R.id.edittext_itemaddressdealdatafield_zip_value } }
        return get().screen()!!
    }

    /** From a saved deal's details: its data fields, then their edit screen. */
    private fun ActivityController<MainActivity>.openDataFieldsEdit(): Fragment {
        // Waits for the details screen to lay out its data fields view before that view is
        // searched for.
        quiet { get().screen()?.javaClass?.simpleName == "NewDealDetailsFragment" && get().screen()!!.requireView().all().any { it.id == R.id.dealdatafieldsview_itemdeal_fields } }
        // Climbs from the data fields view to the ancestor whose parent is a RecyclerView, the row
        // itself, and taps it; it throws if no ancestor sits in a RecyclerView.
        generateSequence(get().screen()!!.requireView().all().first { it.id == R.id.dealdatafieldsview_itemdeal_fields }) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        // On the data fields screen the toolbar's edit item opens the edit screen.
        awaitScreen<DealDataFieldsFragment>().requireView().findViewById<Toolbar>(R.id.toolbar_dealdatafields).tap(R.id.menuitem_edit)
        return awaitForm("EditDealDataFieldsFragment")
    }

    /** Taps a toolbar item: its view in the toolbar when it shows as an icon. */
    private fun Toolbar.tap(id: Int) {
        // Waits for the menu to contain the item, since the toolbar may inflate its menu after the
        // screen shows.
        settle { menu.findItem(id) != null }
        // Clicks the item's view when the toolbar shows it as an icon; otherwise it runs the item
        // through the menu.
        findViewById<View>(id)?.performClick() ?: menu.performIdentifierAction(id, 0)
        settle()
    }

    /** The list of the bottom sheet [tag] that [screen] shows. */
    private fun sheet(screen: Fragment, tag: String): RecyclerView {
        // Waits until the tagged sheet is a child of that screen and has a view.
        settle { screen.childFragmentManager.findFragmentByTag(tag)?.view != null }
        return screen.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(R.id.recyclerview_bottomlist)
    }

    /** The app from the launcher, the user signed in, with the app's own coordinator; past the onboarding. */
    /** Launches the app and, on the Deals tab, opens the pipeline that [pick] takes from the rows named [name]. */
    private fun openPipeline(name: String, pick: List<View>.() -> View): ActivityController<MainActivity> {
        val app = launch()
        // Selects the Deals tab through the bottom navigation's menu.
        app.get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.Deals.id, 0)
        app.awaitScreen("ChooseDealPipelineFragment")
        // Waits for pipeline rows before they are read; only rows attached to the list are seen.
        settle { app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_choosepipeline).childCount > 0 }
        with(app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_choosepipeline)) {
            (0 until childCount).map(::getChildAt).filter { name in it.texts() }.pick().performClick()
        }
        // Choosing a pipeline opens its board, which the callers read next.
        app.awaitScreen("DealsFragment")
        return app
    }

    private fun launch(): ActivityController<MainActivity> {
        // Binds Coordinator to the app's MainCoordinator before launch, so the launched app
        // navigates with it.
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        return AppRun.launchToAgenda()
    }

    /** From the launcher, the details of the v2 deal named [name], opened from the board of the v2 pipeline named [pipeline]. */
    private fun openNewDeal(pipeline: String, name: String): Fragment {
        // first() picks the v2 pipeline among rows with that name.
        val app = openPipeline(pipeline) { first() }
        settle(shown = { app.shown() }) { name in app.get().screen()!!.requireView().texts() }
        app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_deals).row(name).performClick()
        // Waits until the v2 details are on top and show the deal's name, so the caller starts
        // from a loaded screen.
        quiet { app.get().screen()?.javaClass?.simpleName == "NewDealDetailsFragment" && name in app.get().screen()!!.requireView().texts() }
        return app.get().screen()!!
    }

    /** Taps [option] in the v2 deal's options sheet, then [button] in the reason sheet [tag] that it opens. */
    private fun Fragment.finish(option: Int, tag: String, button: Int) {
        // The toolbar's more-options item opens a bottom sheet of options.
        requireView().findViewById<Toolbar>(R.id.toolbar_newdealdetails).tap(R.id.menuitem_more_options)
        // The options sheet is the child fragment with a bottom list that shows the option's
        // label; null until it exists.
        fun options() = childFragmentManager.fragments.firstOrNull { it.view?.findViewById<View>(R.id.recyclerview_bottomlist) != null && getString(option) in it.requireView().texts() }
        settle { options() != null }
        options()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_bottomlist).row(getString(option)).performClick()
        // Tapping the option opens the reason sheet with this tag; the button is tapped once its
        // view exists.
        quiet { childFragmentManager.findFragmentByTag(tag)?.view != null }
        childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(button).performClick()
    }

    /**
     * The role name of the stage the deal last moved to, read from the last entry of its stage
     * transitions.
     */
    private fun newDealRole(dealId: String) = JsonParser.parseString(call("GET", "api/v2/deals/$dealId")).asJsonObject.getAsJsonObject("stage_transitions")
        .getAsJsonArray("transitions").last().asJsonObject.getAsJsonObject("to_stage").getAsJsonObject("role").get("name").asString

    @Test
    fun `a v2 deal opened from the Deals tab is lost with its reason skipped`() {
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        val dealId = JsonParser.parseString(call("POST", "api/v2/deals",
            """{"pipeline_id":"${pipeline.pipelineId}","fields_values":{"name":[{"value":"Globex pilot"}]}}""")).asJsonObject.get("id").asString
        val details = openNewDeal(pipeline.name, "Globex pilot")
        // The lost option opens the lost-reason sheet, and its skip button is tapped.
        details.finish(R.string.deal_lost, "tag:lost_reason", R.id.button_lostdealreason_skip)
        // Skipping the reason still marks the deal lost; only closing the sheet cancels.
        runCatching { quiet { newDealRole(dealId) != "in_progress" } }
        assertEquals("lost", newDealRole(dealId))
    }

    @Test
    fun `a v2 deal won with its reason skipped keeps each data field value once when its privacy is then changed`() {
        val pipeline = (choosePipeline(newPipeline = true) as ChooseDealPipelineFeature.News.NewDealPipelineChosen).pipeline
        val dealId = JsonParser.parseString(call("POST", "api/v2/deals",
            """{"pipeline_id":"${pipeline.pipelineId}","fields_values":{"name":[{"value":"Globex pilot"}],"website":[{"value":"globex.com"}]}}""")).asJsonObject.get("id").asString
        // The deal's full JSON as the server stores it, read again on each call.
        fun stored() = JsonParser.parseString(call("GET", "api/v2/deals/$dealId")).asJsonObject
        val details = openNewDeal(pipeline.name, "Globex pilot")
        // The won option opens the won-reason sheet, and its skip button is tapped.
        details.finish(R.string.deal_won, "tag:won_reason", R.id.button_wondealreason_skip)
        // The won deal comes back and its data fields are shown again.
        quiet { "Won" in details.requireView().texts() }
        // Tapping the privacy title opens the privacy sheet.
        details.requireView().findViewById<View>(R.id.textview_itemdealinfo_privacy_title).performClick()
        sheet(details, "tag:privacy_types").row(details.getString(R.string.contact_private_title)).performClick()
        // The privacy change saves the deal with its data fields.
        quiet { stored().getAsJsonObject("privacy").get("read").isJsonObject }
        // The website must hold its one value once; a value saved twice would show up as a second
        // entry.
        assertEquals(listOf("globex.com"), stored().getAsJsonObject("fields_values").getAsJsonArray("website").map { it.asJsonObject.get("value").asString })
    }

    @Test
    fun `a v1 stage's See all list loads its next page when scrolled to its end, and lists the stage's first page again when a deal opened from it is closed`() {
        val pipeline = (choosePipeline(newPipeline = false) as ChooseDealPipelineFeature.News.PipelineChosen).pipeline
        (1..25).forEach { call("POST", "api/v1/deals", """{"name":"Deal ${"%02d".format(it)}","pipeline_id":"${pipeline.pipelineId}"}""") }
        // The names on the stage's first page of 20, as the server lists them.
        fun firstPage() = JsonParser.parseString(call("GET", "api/v1/deals?pipeline_id=${pipeline.pipelineId}&stage_id=${pipeline.stages.first().id}&page=1&per_page=20"))
            .asJsonObject.getAsJsonArray("deals").map { it.asJsonObject.get("subject").asString }
        // The board shows the stage's first three deals and a row for the rest, which opens the stage's list.
        val app = openPipeline(pipeline.name) { last() }
        settle(shown = { app.shown() }) { app.get().screen()!!.requireView().texts().any { it.startsWith("Deal ") } }
        // With 25 deals and three shown on the board, the row for the rest reads +22 more.
        app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_deals).row("+22 more").performClick()
        quiet { app.get().screen()?.javaClass?.simpleName == "FilteredDealsFragment" }
        // The list of the screen on top, and its deals' names, row by row, the list scrolled to each.
        fun list() = app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_deals)
        // Scrolls to each position so its row is bound before it is read; mapNotNull drops
        // positions with no bound row.
        fun names() = with(list()) {
            (0 until (adapter?.itemCount ?: 0)).mapNotNull { position ->
                scrollToPosition(position)
                settle()
                findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.textview_itemdeal_name)?.text?.toString()
            }
        }
        // 20 rows is one page.
        quiet { names().size == 20 }
        // The list shows exactly the server's first page, in the server's order.
        assertEquals(firstPage(), names())

        // At the list's end a finger drags it up, holds still and lifts: the list comes to rest there and loads the next page.
        dragAtEnd(list())
        // 25 rows means the second page of five was appended.
        quiet { names().size == 25 }

        // A deal opened from the list hands its loaded details back to the list, which loads again; closed, the list shows the stage's first page.
        list().row(names().first()).performClick()
        val details = app.awaitScreen<DealDetailsFragment>()
        // Waits until the details have finished loading before going back.
        settle { details.requireView().findViewById<View>(R.id.group_dealdetails_loading).visibility != View.VISIBLE }
        app.get().onBackPressedDispatcher.onBackPressed()
        quiet { app.get().screen()?.javaClass?.simpleName == "FilteredDealsFragment" }
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds, each round waiting up to two, and stops as soon as the
        // list matches the first page again.
        while (System.currentTimeMillis() < end && names() != firstPage()) quiet(2_000)
        assertEquals(firstPage(), names())
    }

    @Test
    fun `a v1 deal opened from the Deals tab is edited, won, reopened, lost with a reason and deleted from its details' options sheet`() {
        val pipeline = (choosePipeline(newPipeline = false) as ChooseDealPipelineFeature.News.PipelineChosen).pipeline
        // A v1 deal made on the server, so the test starts from its row on the board.
        val dealId = JsonParser.parseString(call("POST", "api/v1/deals", """{"name":"Acme renewal","pipeline_id":"${pipeline.pipelineId}"}"""))
            .asJsonObject.get("id").asString
        // The deal's JSON as the v1 API stores it, read again on each call.
        fun stored() = JsonParser.parseString(call("GET", "api/v1/deals/$dealId")).asJsonObject
        // The v2 pipelines are listed first; one of them has the same name.
        val app = openPipeline(pipeline.name) { last() }
        settle(shown = { app.shown() }) { "Acme renewal" in app.get().screen()!!.requireView().texts() }
        app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_deals).row("Acme renewal").performClick()

        // Each option is a row of the sheet that the toolbar's options button opens.
        fun option(label: String) {
            val details = app.awaitScreen<DealDetailsFragment>()
            settle { details.requireView().findViewById<View>(R.id.group_dealdetails_loading).visibility != View.VISIBLE }
            details.requireView().findViewById<Toolbar>(R.id.toolbar_dealdetails).tap(R.id.menuitem_more_options)
            sheet(details, "tag:activity_options_menu").row(label).performClick()
            settle()
        }
        // Edit: the form opens on the deal, takes a typed name and amount, saves, and the details come back once.
        app.awaitScreen<DealDetailsFragment>().requireView().findViewById<Toolbar>(R.id.toolbar_dealdetails).tap(R.id.menuitem_more_options)
        // The Edit row of the options sheet opens the deal form.
        sheet(app.get().screen()!!, "tag:activity_options_menu").row("Edit").performClick()
        // Waits for the form to show the deal's current name before any field is touched.
        quiet { app.get().screen() is AddEditDealFragment && "Acme renewal" in app.get().screen()!!.requireView().texts() }
        val form = app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_addeditdeal_form)
        // Scrolls the form's list to the row, waits for its holder and returns that row's input.
        fun field(position: Int): EditText {
            form.scrollToPosition(position)
            quiet { form.findViewHolderForAdapterPosition(position) != null }
            return form.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.edittext_editableformitem_value)
        }
        // Position 0 is the name; position 6 on the next line is the amount, as the server check
        // below shows.
        field(0).setText("Acme renewal 2027")
        field(6).setText("4200")
        // The pause and quiet let the typed text register before saving.
        Thread.sleep(350)
        quiet()
        app.get().screen()!!.requireView().findViewById<Toolbar>(R.id.toolbar_addeditdeal).menu.performIdentifierAction(R.id.menuitem_save, 0)
        // Waits until the details are back on top with the new name.
        quiet { app.get().screen() is DealDetailsFragment && "Acme renewal 2027" in app.get().screen()!!.requireView().texts() }
        // The server stores both subject and amount as strings.
        assertEquals(listOf("Acme renewal 2027", "4200"), listOf(stored().get("subject").asString, stored().get("amount").asString))
        val details = app.awaitScreen<DealDetailsFragment>()
        option("Won")
        // single() requires exactly one child fragment with the won-reason tag.
        with(details.childFragmentManager.fragments.single { it.tag == "tag:won_reason" }.requireView()) {
            findViewById<EditText>(R.id.edittext_wondealreason_reason).setText("Best offer")
            findViewById<View>(R.id.button_wondealreason_save).performClick()
        }
        // Each step waits for the server's status before the next option is used.
        settle { stored().get("status").asString == "won" }
        option("Reopen")
        settle { stored().get("status").asString == "active" }
        option("Lost")
        with(details.childFragmentManager.fragments.single { it.tag == "tag:lost_reason" }.requireView()) {
            findViewById<EditText>(R.id.edittext_lostdealreason_reason).setText("Out of budget")
            findViewById<View>(R.id.button_lostdealreason_save).performClick()
        }
        settle { stored().get("status").asString == "lost" }
        // Drains every request recorded so far, so the lost-reason note can be found among them.
        val sent = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
        assertTrue(sent.any { it.path == "/api/deals/notes" && it.body.readUtf8().contains("Out of budget") })
        option("Delete")
        // Deleting closes the details and returns to the board.
        app.awaitScreen("DealsFragment")
        assertTrue(call("GET", "api/v1/deals/$dealId").contains("not found"))
    }

    @Test
    fun `the lost-reason sheet's listener hands on the reason typed, not the notes`() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        // The details view is built directly on a themed activity, with no feature behind it.
        val view = DealDetailsView(activity, activity.supportFragmentManager)
        // Collects the view's UI events, which the sheet's listener is expected to trigger.
        val events = newsOf(view)
        // The listener wraps the view, so the sheet's save reaches the view's events.
        val sheet = LostDealReasonBottomDialog.newInstance().apply { setListener(LostReasonDialogListener(view)) }
        sheet.show(activity.supportFragmentManager, "tag:lost_reason")
        // Gives the sheet time to show and lay out its inputs.
        idle(100)
        with(sheet.requireView()) {
            findViewById<EditText>(R.id.edittext_lostdealreason_reason).setText("Out of budget")
            findViewById<EditText>(R.id.edittext_lostdealreason_notes).setText("Went elsewhere")
            findViewById<View>(R.id.button_lostdealreason_save).performClick()
        }
        // The event's reason is the text typed in the reason input; the notes text is not handed
        // on as the reason.
        assertEquals("Out of budget", events.filterIsInstance<DealDetailsView.UiEvent.LostReasonSaved>().single().reason)
    }
}
