/*
 * ButterKnife binding for VideoHolder: it finds the player, progress bar and status label by id
 * and fails if any is missing. Taps on the status label go through a debouncing listener to
 * clickStatus. unbind is empty, so the fields and the click listener stay attached after
 * unbinding.
 */
package com.miririx.baodai.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miririx.baodai.R;

public class VideoListRecyclerAdapter$VideoHolder_ViewBinding implements Unbinder {
  @UiThread
  public VideoListRecyclerAdapter$VideoHolder_ViewBinding(final VideoListRecyclerAdapter.VideoHolder target,
      View source) {
    target.player = Utils.findRequiredViewAsType(source, R.id.player, "field 'player'", MyVideoPlayer.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    View view;
    // One view serves as both the status field and the click target, so it is looked up once and
    // then cast.
    view = Utils.findRequiredView(source, R.id.video_player_controller, "field 'status' and method 'clickStatus'");
    target.status = Utils.castView(view, R.id.video_player_controller, "field 'status'", TextView.class);
    // Debouncing stops rapid repeat taps from firing clickStatus several times in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickStatus();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
