package app.view.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fentavex.fentavex3free.R;

/**
 * Binding for the waiting indicator layout.
 */
public final class WaitingIndicatorBinding {
  private WaitingIndicatorBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout root,
      @NonNull TextView waitingText) {
  }

  @NonNull
  public static WaitingIndicatorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // The root must itself be a LinearLayout. This cast runs before the lookup, so a wrong root
      // type throws ClassCastException even when waiting_text exists.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.waiting_text;
      TextView waitingText = rootView.findViewById(id);
      if (waitingText == null) {
        break missingId;
      }

      return new WaitingIndicatorBinding(root, root, waitingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
