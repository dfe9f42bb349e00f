/*
 * Binds layout activity_main2, whose LinearLayout root holds a back icon, a RecyclerView, a
 * progress bar, an empty state group and a retry button. Callers get a binding from inflate, which
 * inflates with no parent, or from bind, which wraps a view they already have. Both lead to the
 * private constructor, which looks up every child once.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_main2, in the shape the Android build generates: only the views the code uses. */
public final class ActivityMain2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button retryButton;

  private ActivityMain2Binding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.backIcon = rootView.findViewById(R.id.back_icon);
    this.emptyState = rootView.findViewById(R.id.emptyState);
    this.progressBar = rootView.findViewById(R.id.progressBar);
    this.recyclerView = rootView.findViewById(R.id.recyclerView);
    this.retryButton = rootView.findViewById(R.id.retryButton);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout the constructor received, which is what an activity passes to
    // setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityMain2Binding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_main2, null, false));
  }

  @NonNull
  public static ActivityMain2Binding bind(@NonNull View rootView) {
    return new ActivityMain2Binding((LinearLayout) rootView);
  }
}
