/*
 * Shows a YouTube video in a full-screen, transparent dialog. show stores the link and displays
 * the dialog under a fixed tag. Once the view exists, the player follows the dialog's lifecycle
 * and enters full screen. When the player is ready, it loads the video ID taken from the link.
 * Cancelling the dialog calls cancelListener, and the player is released when the view is
 * destroyed.
 */
package com.prilelin.client.features.shareviapromotion

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.argument
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class ShareViaPromotionVideoDialog: DialogFragment() {

  companion object {

    fun show(
      fragmentManager: FragmentManager,
      videoLink: String?
    ): ShareViaPromotionVideoDialog {
      return ShareViaPromotionVideoDialog().apply {
        // A null link is allowed: the dialog still opens, but no video is loaded.
        this.videoLink = videoLink
      }
        .also {
          it.show(fragmentManager, "ShareViaPromotionVideoDialog")
        }
    }

  }

  private lateinit var playerView: YouTubePlayerView
  /**
   * Callers set this after show returns; it runs only on cancel, not on a plain dismiss.
   */
  var cancelListener: (() -> Unit)? = null
  private var videoLink: String? by argument()

  //region LIFECYCLE
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_share_via_promotion_video, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    playerView = view.findViewById(R.id.playerview_dialogpromotionvideo)
    // Registering the player view as an observer lets it react to the dialog's lifecycle events.
    lifecycle.addObserver(playerView)
    playerView.enterFullScreen()
    playerView.getYouTubePlayerWhenReady(object: YouTubePlayerCallback {
      override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
        videoLink?.let {
          // The ID is the text after the last slash, so "a/b/XYZ" gives "XYZ"; a link with no
          // slash is used whole.
          val shortVideoId = it.substringAfterLast("/")
          shortVideoId?.let {
            val startingSeconds = 0F
            youTubePlayer.loadVideo(it, startingSeconds)
          }
        }
      }
    }
    )
  }

  override fun onStart() {
    super.onStart()
    // The window is styled here because the dialog window exists by onStart, letting the layout
    // fill the whole screen.
    getDialog()?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    getDialog()?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    cancelListener?.invoke()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // playerView is only assigned in onViewCreated, and releasing it here frees the player along
    // with the view.
    playerView.release()
  }
  //endregion


}
