/*
 * Wraps layout activity_main and exposes one child under its LinearLayout root, the userGreeting
 * text view. inflate creates the tree unattached, and bind does the single id lookup.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_main, in the shape the Android build generates: only the views the code uses. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView userGreeting;

  private ActivityMainBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // The greeting view is found once here, so setting its text later needs no further search.
    this.userGreeting = rootView.findViewById(R.id.userGreeting);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Casting to LinearLayout throws ClassCastException for any other root type.
    return new ActivityMainBinding((LinearLayout) rootView);
  }
}
