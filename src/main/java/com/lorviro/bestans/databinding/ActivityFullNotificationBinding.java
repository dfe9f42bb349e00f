/*
 * Holds direct references to the title and text views of the full notification screen, whose root
 * is a ScrollView. inflate builds the layout with no parent and passes it to bind. bind casts the
 * root, and the constructor looks up each child once. FullNotificationView then sets the root as
 * its content and fills in both texts.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_full_notification, in the shape the Android build generates: only the views the code uses. */
public final class ActivityFullNotificationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView fullNotificationText;

  @NonNull
  public final TextView fullNotificationTitle;

  private ActivityFullNotificationBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    this.fullNotificationText = rootView.findViewById(R.id.fullNotificationText);
    this.fullNotificationTitle = rootView.findViewById(R.id.fullNotificationTitle);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_full_notification, null, false));
  }

  @NonNull
  public static ActivityFullNotificationBinding bind(@NonNull View rootView) {
    // The cast needs a ScrollView root, and any other view type throws ClassCastException.
    return new ActivityFullNotificationBinding((ScrollView) rootView);
  }
}
