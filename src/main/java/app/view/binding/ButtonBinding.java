/*
 * Wraps a view that is itself an AppCompatButton and exposes it as the button field, with no child
 * lookup.
 */
package app.view.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public final class ButtonBinding {
    public final AppCompatButton button;

    private ButtonBinding(
        AppCompatButton rootView,
        AppCompatButton button
    ) {
        this.button = button;
    }

    public static ButtonBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // The root is cast directly, so a root of any other class throws ClassCastException.
        AppCompatButton button = (AppCompatButton) rootView;
        return new ButtonBinding(
            button,
            button
        );
    }
}
