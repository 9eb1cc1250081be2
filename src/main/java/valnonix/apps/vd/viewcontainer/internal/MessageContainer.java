/*
 * Shows one message at a time inside a FrameLayout. showMessage empties and reveals the frame,
 * inflates the vc_msg layout into it, and sets the text and button image. A cancel message wires
 * the listener to the button only, while a settings message makes the whole frame clickable. reset
 * hides the frame and then calls the subclass hook onReset.
 */
package valnonix.apps.vd.viewcontainer.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.vd.R;

public abstract class MessageContainer {

    private FrameLayout container;

    public MessageContainer(FrameLayout container) {
        this.container = container;
    }

    public abstract void onReset();

    protected final void showWithCancel(int msg, View.OnClickListener clickListener) {
        showMessage(msg, R.id.cancelButton, R.drawable.ic_button_cancel,
                clickListener);
    }

    protected final void showWithSettings(int msg, View.OnClickListener settings) {
        // Passing -1 as the button id makes showMessage attach the listener to the whole frame
        // instead of to a button.
        showMessage(msg, -1, R.drawable.ic_menu_settings, settings);
    }

    protected final void clear() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public final void reset() {
        // Clearing first means onReset runs with the frame already empty and hidden.
        clear();
        onReset();
    }

    private void show() {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
    }

    private void showMessage(int msg, int buttonId, int buttonImg,
            View.OnClickListener clickListener) {

        show();

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // With a non-null root, inflate attaches the layout to the frame and returns the frame
        // itself, so the lookups below search the frame's new children.
        View view = inflater.inflate(R.layout.vc_msg, container);
        ((TextView) view.findViewById(R.id.msg)).setText(msg);
        ((ImageView) view.findViewById(R.id.cancelButton))
                .setImageResource(buttonImg);

        if (buttonId != -1) {
            view.findViewById(buttonId).setOnClickListener(clickListener);
            // A handler left on the container by an earlier settings message is dropped.
            container.setOnClickListener(null);
        } else {
            container.setOnClickListener(clickListener);
        }
    }

}
