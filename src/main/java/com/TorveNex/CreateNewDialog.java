/*
 * Shows a dialog with a title, a text field and confirm and cancel buttons, and reports the typed
 * text or the cancel to a ClickListener. The constructor inflates the layout, sets fonts, binds
 * both buttons and attaches the layout to the dialog. On either button the listener, if there is
 * one, is called before the dialog dismisses. The listener defaults to the context when it
 * implements ClickListener, and setClickListener can replace it later.
 */
package com.TorveNex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welneren.pro.R;

public class CreateNewDialog extends AlertDialog {


    //Views
    private View[] dialogViews = new View[4]; //0: Title, 1: Content, 2: OK Button, 3: Cancel Button
    /**
     * The inflated root layout that initViews hands to setView, not the EditText local that shares
     * its name.
     */
    private View contentView;
    private TextView titleView;
    //Context
    private Context context;
    //Callback
    private ClickListener clickListener;
    //Variables
    private Typeface boldTypeface;

    public CreateNewDialog(Context context) {
        super(context);
        this.context = context;
        // Tapping outside does not close the dialog, so the user closes it with one of the two
        // buttons, which report to the listener.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        //Inflate Layout
        contentView = LayoutInflater.from(context).inflate(R.layout.activity_create_new_dialog, null);
        //Check for null listener
        try {
            // Instantiate the Callback so we can send events to the host
            if (clickListener == null)
                clickListener = (ClickListener) context;

        } catch (ClassCastException e) {
            // The context doesn't implement the interface, log a warning
            Log.w("L Dialogs", context.toString() + " should implement " +
                    "ClickListener or use CustomDialog.setClickListener(...)");
        }
        //Get Views
        dialogViews[0] = contentView.findViewById(R.id.dialog_custom_title);
        dialogViews[1] = contentView.findViewById(R.id.dialog_custom_content);
        dialogViews[2] = contentView.findViewById(R.id.dialog_custom_confirm);
        dialogViews[3] = contentView.findViewById(R.id.dialog_custom_cancel);
        //Cast Views
        titleView = (TextView) dialogViews[0];
        // This local shadows the contentView field, which is why the last step of the method uses
        // this.contentView.
        EditText contentView = (EditText) dialogViews[1];
        Button confirmButton = (Button) dialogViews[2];
        Button cancelButton = (Button) dialogViews[3];
        //Set Typeface
        boldTypeface = Typeface.createFromAsset(getContext().getResources().getAssets(), "Roboto-Medium.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getContext().getResources().getAssets(), "Roboto-Regular.ttf");
        titleView.setTypeface(boldTypeface);
        contentView.setTypeface(regularTypeface);
        cancelButton.setTypeface(boldTypeface);
        confirmButton.setTypeface(boldTypeface);
        //Make confirm && Cancel buttons upper case
        confirmButton.setText(confirmButton.getText().toString().toUpperCase());
        cancelButton.setText(cancelButton.getText().toString().toUpperCase());
        //Bind Clicks confirm && Cancel button
        bindButtonClicks();
        //Attach inflated layout to the dialog
        super.setView(this.contentView);
    }

    private void bindButtonClicks() {
        //Bind Click Callbacks for confirm and cancel buttons
        dialogViews[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onConfirmClick(((EditText) dialogViews[1]).getText().toString());
                CreateNewDialog.this.dismiss();
            }
        });
        dialogViews[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onCancelClick();
                CreateNewDialog.this.dismiss();
            }
        });
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public CreateNewDialog setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Writes to the layout's own title view, not the dialog's built-in title; calls with a String
     * argument pick this overload.
     */
    public void setTitle(String TitleToSet) {
        titleView.setText(TitleToSet);
    }
    public interface ClickListener {
        void onConfirmClick(String Content);
        void onCancelClick();
    }
}
