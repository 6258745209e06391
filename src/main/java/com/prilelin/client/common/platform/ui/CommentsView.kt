/*
 * Shows a list of comments in a RecyclerView that sits inside a layout inflated into this view.
 * setComments rebuilds the list on every call: it resets item decorations, sets a new layout
 * manager and a new adapter, and registers one delegate that binds each CommentItem. Each comment
 * is wrapped in a CommentItem whose canEdit flag is worked out once, up front, from the caller's
 * user id. Taps on a row's options icon go back to the caller through the callback passed to
 * setComments.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.visibility
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.showmoreless.ShowMoreLess
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.entities.CommentEntity

class CommentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // View.inflate with this view as root attaches the layout to it, so setComments can find
        // the RecyclerView by its id only after this has run.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * canEdit is computed once in setComments, so the bind block needs no user id.
     */
    class CommentItem(
        val comment: CommentEntity,
        val canEdit: Boolean
    ) : HeterogeneousAdapter.Item

    fun setComments(
        comments: List<CommentEntity>,
        currentUserId: String,
        commentOptionsClickLister: (CommentEntity) -> Unit
    ) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            // Each call adds one padding decoration. Without this removal, calling setComments
            // twice would stack two paddings.
            removeItemDecorations()
            addItemDecoration(CommonListPaddingDecoration(16, 16))
            this.layoutManager = LinearLayoutManager(context)
            val localAdapter = HeterogeneousAdapter()
            // In the AdapterDelegates DSL this block runs once per created view holder, while bind
            // runs on each rebind. So view lookups, the label colour and the click listener are
            // set up once per holder.
            localAdapter.addDelegate(adapterDelegate<CommentItem, HeterogeneousAdapter.Item>(R.layout.item_comment) {
                val imageviewAuthorAvatar = findViewById<AvatarView>(R.id.imageview_itemcomment_author_avatar)
                val textViewAuthorName = findViewById<TextView>(R.id.textview_itemcomment_author_name)
                val commandView = findViewById<ImageView>(R.id.imageview_itemcomment_more)
                val textViewCommentDate = findViewById<TextView>(R.id.textview_itemcomment_comment_date)
                val textViewCommentText = findViewById<TextView>(R.id.textview_itemcomment_comment_text)

                val labelsColor = ContextCompat.getColor(itemView.context, R.color.cpv_text_action)
                commandView.setOnClickListener {
                    // item is read when the tap happens, so a recycled holder reports the comment
                    // it is currently bound to.
                    commentOptionsClickLister(item.comment)
                }

                bind {
                    imageviewAuthorAvatar.setAvatar(
                        avatarUrl = item.comment.author.avatarUrl,
                        name = item.comment.author.name ?: "",
                        cornerRadius = AVATAR_CORNER_RADIUS
                    )
                    textViewAuthorName.text = item.comment.author.name
                    // The options icon's visibility follows canEdit, so it depends on whether this
                    // comment's author is the current user.
                    commandView.visibility(item.canEdit)
                    textViewCommentText.text = item.comment.text
                    // Collapse long comments to a few lines with a "show more" toggle
                    if(!item.comment.text.isNullOrEmpty()) {
                        // The collapse reads the text back from the TextView that was just set.
                        // Null or empty text skips it entirely.
                        ShowMoreLess.Builder(itemView.context)
                            .textLengthAndLengthType(MIN_COMMENT_LINES, ShowMoreLess.TYPE_LINE)
                            .showMoreLabel(itemView.context.getString(R.string.show_more))
                            .showLessLabel(itemView.context.getString(R.string.show_less))
                            .showMoreLabelColor(labelsColor)
                            .showLessLabelColor(labelsColor)
                            .labelBold(true)
                            .enableLinkify(true)
                            .build()
                            .addShowMoreLess(
                                textView = textViewCommentText,
                                text = textViewCommentText.text,
                                alwaysShowExpandOption = false
                            )
                    }
                    // When formatDateTime returns null the date shows empty, which also clears any
                    // date left from a previous binding.
                    textViewCommentDate.text = formatDateTime(item.comment.created) ?: ""
                }
            })
            localAdapter.setItems(
                comments.map {
                    CommentItem(
                        comment = it,
                        canEdit = it.author.userId == currentUserId
                    )
                }
            )
            adapter = localAdapter
        }
    }

    private companion object {
        /**
         * Passed to setAvatar as the avatar's corner radius.
         */
        const val AVATAR_CORNER_RADIUS = 8
        /**
         * Number of lines shown before the "show more" label, since the length type is TYPE_LINE.
         */
        const val MIN_COMMENT_LINES = 2
    }
}
