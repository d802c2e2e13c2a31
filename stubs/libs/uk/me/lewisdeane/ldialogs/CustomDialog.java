/*
 * Builds its view from the app's dialog_custom layout, hiding the title when it is null or empty;
 * the listener is read at click time, so it may be set after construction.
 */
package uk.me.lewisdeane.ldialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welneren.pro.R;

/**
 * Stand-in for the unserved ldialogs CustomDialog: a title, a message and a confirm button, with a
 * cancel button when its text is given. Either button dismisses the dialog after telling the
 * listener.
 */
public class CustomDialog extends AlertDialog {

    private ClickListener clickListener;

    public CustomDialog(Context context, String title, String content, String confirmText) {
        this(context, title, content, confirmText, null);
    }

    public CustomDialog(Context context, String title, String content, String confirmText, String cancelText) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_custom_title);
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.dialog_custom_content)).setText(content);
        Button confirm = (Button) view.findViewById(R.id.dialog_custom_confirm);
        confirm.setText(confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onConfirmClick();
                dismiss();
            }
        });
        Button cancel = (Button) view.findViewById(R.id.dialog_custom_cancel);
        cancel.setText(cancelText);
        cancel.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onCancelClick();
                dismiss();
            }
        });
        setView(view);
    }

    public CustomDialog setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface ClickListener {
        void onConfirmClick();

        void onCancelClick();
    }
}
