/*
 * Binds a quiz row's title, subtitle and time texts, each looked up once in the LinearLayout root.
 * The ids are in snake case, such as quiz_title_text, while the fields keep camel case. Renaming
 * an id in the layout means changing its lookup here.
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

/** View binding for layout/quiz_item_recycler_row, in the shape the Android build generates: only the views the code uses. */
public final class QuizItemRecyclerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView quizSubtitleText;

  @NonNull
  public final TextView quizTimeText;

  @NonNull
  public final TextView quizTitleText;

  private QuizItemRecyclerRowBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.quizSubtitleText = rootView.findViewById(R.id.quiz_subtitle_text);
    this.quizTimeText = rootView.findViewById(R.id.quiz_time_text);
    this.quizTitleText = rootView.findViewById(R.id.quiz_title_text);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizItemRecyclerRowBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The row is inflated against the parent but not attached by the inflater. attachToParent true
    // adds it once, and it then requires a non-null parent.
    View root = inflater.inflate(R.layout.quiz_item_recycler_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuizItemRecyclerRowBinding bind(@NonNull View rootView) {
    return new QuizItemRecyclerRowBinding((LinearLayout) rootView);
  }
}
