/*
 * Binds the assistant screen's layout to typed fields. inflate builds the root, and the
 * constructor looks up each required child through find, which throws on a missing id, so a
 * half-bound object is never returned.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fentavex.fentavex3.MyRecyclerView;
import com.fentavex.fentavex3free.R;

/**
 * Holds the views of activity_assistant: the card list, the entry field and the submit button.
 */
public final class ActivityAssistantBinding {
  private final LinearLayout rootView;
  public final MyRecyclerView recyclerView;
  public final EditText entryField;
  public final Button submitButton;

  private ActivityAssistantBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.recyclerView = find(rootView, R.id.recyclerView);
    this.entryField = find(rootView, R.id.entryField);
    this.submitButton = find(rootView, R.id.submitButton);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityAssistantBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent, so the caller attaches the root, for example with setContentView.
    // The cast assumes the layout's root is a LinearLayout.
    return new ActivityAssistantBinding((LinearLayout) inflater.inflate(R.layout.activity_assistant, null, false));
  }

  /**
   * A missing view throws, naming its id.
   */
  static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null)
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    return view;
  }
}
