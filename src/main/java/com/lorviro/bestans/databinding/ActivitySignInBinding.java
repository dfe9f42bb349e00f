/*
 * Binds the sign-in screen, a ScrollView root with email and password fields, a sign-in button, a
 * progress bar, a language switch button, a subscribe button and two ArabicTextView fields.
 * inflate creates activity_sign_in detached, bind casts the root to ScrollView, and the
 * constructor resolves all eight children by id once.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.lorviro.bestans.ArabicTextView;
import com.lorviro.bestans.R;

/** View binding for layout/activity_sign_in, in the shape the Android build generates: only the views the code uses. */
public final class ActivitySignInBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button button;

  /**
   * emailEt and passET are Material TextInputEditText fields. Their text is an Editable that
   * callers turn into a String with toString.
   */
  @NonNull
  public final TextInputEditText emailEt;

  @NonNull
  public final ArabicTextView forgotPasswordText;

  @NonNull
  public final Button languageSwitchButton;

  @NonNull
  public final TextInputEditText passET;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button subscribeButton;

  @NonNull
  public final ArabicTextView textView;

  private ActivitySignInBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    this.button = rootView.findViewById(R.id.button);
    this.emailEt = rootView.findViewById(R.id.emailEt);
    this.forgotPasswordText = rootView.findViewById(R.id.forgotPasswordText);
    this.languageSwitchButton = rootView.findViewById(R.id.languageSwitchButton);
    // passET keeps the capital ET of its id, unlike emailEt.
    this.passET = rootView.findViewById(R.id.passET);
    this.progressBar = rootView.findViewById(R.id.progressBar);
    this.subscribeButton = rootView.findViewById(R.id.subscribeButton);
    this.textView = rootView.findViewById(R.id.textView);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_sign_in, null, false));
  }

  @NonNull
  public static ActivitySignInBinding bind(@NonNull View rootView) {
    return new ActivitySignInBinding((ScrollView) rootView);
  }
}
