/*
 * Gives a mock-exam list row's three text views as fields, found once by id in the row's
 * LinearLayout root. inflate creates the row and adds it to the parent only on request. bind casts
 * the root and does the lookups, and getRoot returns that same root.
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

/** View binding for layout/mock_exam_item_recycler_row, in the shape the Android build generates: only the views the code uses. */
public final class MockExamItemRecyclerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mockExamSubtitleText;

  @NonNull
  public final TextView mockExamTimeText;

  @NonNull
  public final TextView mockExamTitleText;

  private MockExamItemRecyclerRowBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.mockExamSubtitleText = rootView.findViewById(R.id.mockExamSubtitleText);
    this.mockExamTimeText = rootView.findViewById(R.id.mockExamTimeText);
    this.mockExamTitleText = rootView.findViewById(R.id.mockExamTitleText);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MockExamItemRecyclerRowBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets its layout params apply to the row, while false keeps the inflater
    // from attaching it. The addView below is the only attach, and it needs a non-null parent.
    // Rows given to a RecyclerView must stay unattached, since the RecyclerView adds its children
    // itself.
    View root = inflater.inflate(R.layout.mock_exam_item_recycler_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MockExamItemRecyclerRowBinding bind(@NonNull View rootView) {
    return new MockExamItemRecyclerRowBinding((LinearLayout) rootView);
  }
}
