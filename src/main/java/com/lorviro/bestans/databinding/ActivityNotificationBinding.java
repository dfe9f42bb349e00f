/*
 * Binds the notification list screen, a LinearLayout root with a back icon, a RecyclerView and a
 * progress bar. Unlike the other list-screen bindings here, it has no empty state or retry button
 * fields. inflate creates the layout detached, and bind casts the root before the constructor
 * finds the three children.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_notification, in the shape the Android build generates: only the views the code uses. */
public final class ActivityNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityNotificationBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.backIcon = rootView.findViewById(R.id.back_icon);
    this.progressBar = rootView.findViewById(R.id.progressBar);
    this.recyclerView = rootView.findViewById(R.id.recyclerView);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_notification, null, false));
  }

  @NonNull
  public static ActivityNotificationBinding bind(@NonNull View rootView) {
    // bind accepts any view whose runtime type is LinearLayout, and the cast throws for anything
    // else.
    return new ActivityNotificationBinding((LinearLayout) rootView);
  }
}
