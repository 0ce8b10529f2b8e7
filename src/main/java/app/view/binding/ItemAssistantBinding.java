/*
 * Binds one assistant card layout. inflate builds the root view, and the constructor resolves the
 * card, the two text views, the rating row and the three rating buttons through the shared find
 * helper, which throws on any missing id.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentavex.fentavex3free.R;

/**
 * Holds the views of one item_assistant card; the rating row is shown for answers only.
 */
public final class ItemAssistantBinding {
  private final LinearLayout rootView;
  public final LinearLayout card;
  public final TextView questionText;
  public final TextView contentText;
  public final LinearLayout ratingRow;
  public final ImageButton negativeButton;
  public final ImageButton neutralButton;
  public final ImageButton positiveButton;

  private ItemAssistantBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // Uses the finder from the screen binding, so both bindings report a missing view in the same
    // way.
    this.card = ActivityAssistantBinding.find(rootView, R.id.card);
    this.questionText = ActivityAssistantBinding.find(rootView, R.id.questionText);
    this.contentText = ActivityAssistantBinding.find(rootView, R.id.contentText);
    this.ratingRow = ActivityAssistantBinding.find(rootView, R.id.ratingRow);
    this.negativeButton = ActivityAssistantBinding.find(rootView, R.id.negative_button);
    this.neutralButton = ActivityAssistantBinding.find(rootView, R.id.neutral_button);
    this.positiveButton = ActivityAssistantBinding.find(rootView, R.id.positive_button);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemAssistantBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false still lets the root take its layout params
    // from parent. The root is then added by hand only when asked, so parent must be non-null when
    // attachToParent is true.
    LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_assistant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemAssistantBinding(root);
  }
}
