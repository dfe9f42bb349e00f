/*
 * Holds direct references to the sign-up screen's views. The constructor looks up each id once in
 * the ScrollView root and keeps it in a final field, so callers read fields instead of searching
 * the tree again. inflate builds the layout with no parent and hands it to bind, which casts the
 * root and runs those lookups.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.lorviro.bestans.R;

/** View binding for layout/activity_sign_up, in the shape the Android build generates: only the views the code uses. */
public final class ActivitySignUpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final CountryCodePicker ccp;

  @NonNull
  public final TextInputEditText confirmPassEt;

  @NonNull
  public final TextInputEditText emailEt;

  @NonNull
  public final TextInputEditText nameEt;

  @NonNull
  public final TextInputEditText passET;

  @NonNull
  public final TextInputEditText phoneEt;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView;

  /**
   * Each id must exist under this root. findViewById returns null for a missing id, and the field
   * would then hold null despite its annotation.
   */
  private ActivitySignUpBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    this.button = rootView.findViewById(R.id.button);
    this.ccp = rootView.findViewById(R.id.ccp);
    this.confirmPassEt = rootView.findViewById(R.id.confirmPassEt);
    this.emailEt = rootView.findViewById(R.id.emailEt);
    this.nameEt = rootView.findViewById(R.id.nameEt);
    this.passET = rootView.findViewById(R.id.passET);
    this.phoneEt = rootView.findViewById(R.id.phoneEt);
    this.progressBar = rootView.findViewById(R.id.progressBar);
    this.textView = rootView.findViewById(R.id.textView);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into layout params, and the
    // ScrollView comes back detached.
    return bind(inflater.inflate(R.layout.activity_sign_up, null, false));
  }

  @NonNull
  public static ActivitySignUpBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException when the given root is not a ScrollView, such as a view
    // taken from another layout.
    return new ActivitySignUpBinding((ScrollView) rootView);
  }
}
