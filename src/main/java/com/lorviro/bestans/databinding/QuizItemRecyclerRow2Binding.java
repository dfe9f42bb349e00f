/*
 * Binds a quiz list row that carries a title, a subtitle and a LinearLayout for the set's
 * questions. ListScreensTest shows that container turning visible and gone as the row is tapped.
 * inflate creates the row under the given parent without attaching it unless asked. bind casts the
 * root and finds each child by id.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/quiz_item_recycler_row2, in the shape the Android build generates: only the views the code uses. */
public final class QuizItemRecyclerRow2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout questionListContainer;

  @NonNull
  public final TextView quizSubtitleText;

  @NonNull
  public final TextView quizTitleText;

  private QuizItemRecyclerRow2Binding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.questionListContainer = rootView.findViewById(R.id.questionListContainer);
    this.quizSubtitleText = rootView.findViewById(R.id.quizSubtitleText);
    this.quizTitleText = rootView.findViewById(R.id.quizTitleText);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizItemRecyclerRow2Binding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent here only supplies layout params. Attaching is left to the explicit addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.quiz_item_recycler_row2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuizItemRecyclerRow2Binding bind(@NonNull View rootView) {
    // A root that is not a LinearLayout makes this cast throw.
    return new QuizItemRecyclerRow2Binding((LinearLayout) rootView);
  }
}
