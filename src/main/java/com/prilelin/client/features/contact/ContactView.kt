package com.prilelin.client.features.contact

import android.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import kotlin.math.abs
import kotlin.properties.Delegates

/**
 * Screen view for a contact that receives ViewModel states and emits UiEvents through MviCoreView,
 * and also implements HasMenu. Most view fields below are filled in after construction, so reading
 * them too early throws.
 */
class ContactView(
        private val activity: AppCompatActivity,
        private val registryOwner: ActivityResultRegistryOwner,
        private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    /**
     * These dialog references are null until assigned, so every use has to handle null.
     */
    private var noAssignedEmailsDialog: AlertDialog? = null
    private var removeActivityDialog: AlertDialog? = null
    private var removeContactDialog: AlertDialog? = null
    private var removeFromWorkflowDialog: AlertDialog? = null
    /**
     * These snackbar references are nullable, unlike notificationsExitWorkflowSuccessful, which is
     * lateinit and throws UninitializedPropertyAccessException if read before it is set.
     */
    private var notificationsError: Snackbar? = null
    private var notificationsProfileAction: Snackbar? = null
    private var notificationsFileAttachedSuccessful: Snackbar? = null

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var buttonQuickNav: Button
    private lateinit var notificationsExitWorkflowSuccessful: Snackbar
    /**
     * Stays null until a menu supplies it, so reads must handle null.
     */
    private var menuItemMoreOptions: MenuItem? = null

    /**
     * Delegates.notNull throws IllegalStateException if the value is read before it is assigned.
     */
    private var toolbar: Toolbar by Delegates.notNull()

    // Shows the small toolbar avatar once the header is fully collapsed
    private val appBarOnOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBar, verticalOffset ->
        val collapsed = abs(verticalOffset) >= appBar.totalScrollRange
        // imageSmallAvatar is read only when the listener runs, so it must be assigned before the
        // listener is attached. verticalOffset runs from 0 (expanded) down to -totalScrollRange
        // (collapsed). For example, with a range of 300, an offset of -300 shows the avatar and
        // -299 hides it. A range of 0 counts as collapsed at every offset. INVISIBLE keeps the
        // avatar's space, so toolbar content does not shift.
        imageSmallAvatar.visibility = if (collapsed) View.VISIBLE else View.INVISIBLE
    }

    private var collapsingToolbar: CollapsingToolbarLayout by Delegates.notNull()
    private var imageCover: ImageView by Delegates.notNull()
    private var imageCoverOverlay: ImageView by Delegates.notNull()
    private var imageAvatar: AvatarView by Delegates.notNull()
    private var viewAvatarContainer: View by Delegates.notNull()
    private var viewTopAvatarShadow: View by Delegates.notNull()
    private var viewBottomAvatarShadow: View by Delegates.notNull()
    private var imageSmallAvatar: AvatarView by Delegates.notNull()
    private var iconFavorite: ImageView by Delegates.notNull()
    private var listContactWidgets: RecyclerView by Delegates.notNull()
    private var viewProgress: View by Delegates.notNull()

    /**
     * These constants are private to this view.
     */
    private companion object {
        const val AVATAR_CORNER_RADIUS = 20
        const val SMALL_AVATAR_CORNER_RADIUS = 8
        const val COVER_BLUR_RADIUS = 8F
        const val AVATAR_TEXT_SIZE = 45

        // Menu item ids are string keys, so each value must stay distinct to tell the items apart.
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_DECLINE_ALL = "id:menu_item_decline_all"
        const val ID_MENU_ITEM_WORKFLOWS = "id:menu_item_workflows"
        const val ID_MENU_ITEM_FORWARD = "id:menu_item_forward"
        const val ID_MENU_ITEM_REPLY = "id:menu_item_reply"
        const val ID_MENU_ITEM_REPLY_ALL = "id:menu_item_reply_all"
        const val ID_MENU_ITEM_FILES = "id:menu_item_files"
        const val ID_MENU_ITEM_ATTACH_FILE = "id:menu_item_attach_file"
        const val ID_MENU_ITEM_SEND_EMAIL = "id:menu_item_send_email"
        const val ID_MENU_ITEM_SOCIAL_PROFILES = "id:menu_item_social_profiles"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR = "id:menu_item_custom_activities_separator"
        const val ID_MENU_ITEM_BIO = "id:menu_item_bio"
        const val ID_MENU_ITEM_LINKED_CONTACTS = "id:menu_item_linked_contacts"
        const val ID_MENU_ITEM_DATA_FIELDS = "id:menu_item_data_fields"
        const val ID_MENU_ITEM_COMPANY_INFO = "id:menu_item_company_info"
        const val ID_MENU_ITEM_INTERACTIONS = "id:menu_item_interactions"
        const val ID_MENU_ITEM_SAVE_TO_PHONEBOOK_CONTACT = "id:menu_item_save_to_phonebook_contact"
        const val ID_MENU_ITEM_CREATE_TASK = "id:menu_item_create_task"
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        const val ID_MENU_ITEM_EDIT_CONTACT = "id:menu_item_edit_contact"
        const val ID_MENU_ITEM_SHARE_CONTACT = "id:menu_item_share_contact"
        const val ID_MENU_ITEM_DELETE_CONTACT = "id:menu_item_delete_contact"
        const val ID_MENU_ITEM_SEND_FACEBOOK_MESSAGE = "id:menu_item_send_facebook_message"
        const val ID_MENU_ITEM_SEND_TWITTER_MENTION = "id:menu_item_send_twitter_mention"
        const val ID_MENU_ITEM_SEND_TWITTER_MESSAGE = "id:menu_item_send_twitter_message"
        const val TAG_QUICK_NAV_MENU = "tag:quick_nav_menu"
        const val TAG_SCHEDULE_ACTIVITY_MENU = "tag:schedule_activity_menu"
        const val TAG_SEND_MESSAGE_MENU = "tag:send_message_menu"
        const val TAG_MESSAGE_OPTIONS_MENU = "tag:message_options_menu"
        const val TAG_OPTIONS_MENU = "tag:options_menu"
        const val TAG_ACTIVITY_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_SUGGESTED_PROFILE_OPTIONS_MENU = "tag:suggested_profiles_options_menu"
        const val TAG_CHANGE_PHOTO_MENU = "tag:change_photo_menu"
        const val TAG_USERS = "tag:users"
        const val TAG_LEAD_TYPE_VALUES = "tag:lead_type_values"
        const val TAG_LEAD_STATUS_VALUES = "tag:lead_status_values"
        const val TAG_LEAD_SOURCE_VALUES = "tag:lead_source_values"
        const val TAG_LEAD_RATING_VALUES = "tag:lead_rating_values"
        const val TAG_REMIND_TYPES = "tag:remind_types"
        const val TAG_PRIVACY_TYPES = "tag:privacy_types"
        const val TAG_PIPELINE_LOST_REASONS = "tag:pipeline_lost_reasons"
        const val TAG_PIPELINE_STAGES = "tag:pipeline_stages"
        const val TAG_WORKFLOW_PIPELINES = "tag:workflow_pipelines"
        const val TAG_CONTACT_DUPLICATES = "tag:contact_duplicates"
    }

}
