/*
 * Binds the score dialog's views: a finish button, a progress bar with its percentage text, title
 * and subtitle texts, and a LinearLayout for listing answers. inflate builds the layout with no
 * parent, and bind casts the root and looks each id up once. MockExamTest reads these ids on the
 * dialog shown when an exam ends, for example "33 %" in score_progress_text for 1 of 3 correct.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/score_dialog, in the shape the Android build generates: only the views the code uses. */
public final class ScoreDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button finishBtn;

  @NonNull
  public final LinearLayout incorrectAnswersLayout;

  @NonNull
  public final ProgressBar scoreProgressIndicator;

  @NonNull
  public final TextView scoreProgressText;

  @NonNull
  public final TextView scoreSubtitle;

  @NonNull
  public final TextView scoreTitle;

  private ScoreDialogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.finishBtn = rootView.findViewById(R.id.finish_btn);
    this.incorrectAnswersLayout = rootView.findViewById(R.id.incorrect_answers_layout);
    this.scoreProgressIndicator = rootView.findViewById(R.id.score_progress_indicator);
    this.scoreProgressText = rootView.findViewById(R.id.score_progress_text);
    this.scoreSubtitle = rootView.findViewById(R.id.score_subtitle);
    this.scoreTitle = rootView.findViewById(R.id.score_title);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScoreDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into layout params.
    return bind(inflater.inflate(R.layout.score_dialog, null, false));
  }

  @NonNull
  public static ScoreDialogBinding bind(@NonNull View rootView) {
    return new ScoreDialogBinding((LinearLayout) rootView);
  }
}
