/*
 * Binds the mock exam screen under a LinearLayout root. Its fields are a user name and welcome
 * text, hours, minutes and seconds text views, the exam_timer group, a question count, a container
 * for question views and a next button. inflate builds the layout detached and bind wraps it. The
 * constructor resolves all nine views by id once.
 */
package com.lorviro.bestans.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.lorviro.bestans.R;

/** View binding for layout/activity_mock_exam, in the shape the Android build generates: only the views the code uses. */
public final class ActivityMockExamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * WelcomeUser keeps the capital letter of its id Welcome_user, with the underscore dropped.
   */
  @NonNull
  public final TextView WelcomeUser;

  @NonNull
  public final LinearLayout examTimer;

  @NonNull
  public final TextView hoursText;

  @NonNull
  public final TextView minutesText;

  @NonNull
  public final Button nextBtn;

  @NonNull
  public final LinearLayout questionListContainer;

  @NonNull
  public final TextView secondsText;

  @NonNull
  public final TextView totalQuestionNumber;

  @NonNull
  public final TextView userName;

  private ActivityMockExamBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.WelcomeUser = rootView.findViewById(R.id.Welcome_user);
    this.examTimer = rootView.findViewById(R.id.exam_timer);
    this.hoursText = rootView.findViewById(R.id.hours_text);
    this.minutesText = rootView.findViewById(R.id.minutes_text);
    this.nextBtn = rootView.findViewById(R.id.next_btn);
    // questionListContainer is a plain LinearLayout rather than a list, so whatever fills it adds
    // child views directly.
    this.questionListContainer = rootView.findViewById(R.id.questionListContainer);
    this.secondsText = rootView.findViewById(R.id.seconds_text);
    this.totalQuestionNumber = rootView.findViewById(R.id.total_question_number);
    this.userName = rootView.findViewById(R.id.user_name);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMockExamBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_mock_exam, null, false));
  }

  @NonNull
  public static ActivityMockExamBinding bind(@NonNull View rootView) {
    return new ActivityMockExamBinding((LinearLayout) rootView);
  }
}
