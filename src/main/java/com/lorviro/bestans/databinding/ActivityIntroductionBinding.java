/*
 * Wraps the introduction layout, a LinearLayout root with an OK button, so callers reach the
 * button through a field instead of a lookup. inflate creates the view tree with no parent, and
 * bind finds the button once.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_introduction, in the shape the Android build generates: only the views the code uses. */
public final class ActivityIntroductionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button okButton;

  private ActivityIntroductionBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.okButton = rootView.findViewById(R.id.okButton);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached, so the caller adds it, for example through
    // setContentView.
    return bind(inflater.inflate(R.layout.activity_introduction, null, false));
  }

  @NonNull
  public static ActivityIntroductionBinding bind(@NonNull View rootView) {
    return new ActivityIntroductionBinding((LinearLayout) rootView);
  }
}
