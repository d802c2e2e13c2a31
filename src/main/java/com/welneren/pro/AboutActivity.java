/*
 * Shows the about screen as a dialog-themed activity: the button with id
 * AboutActivity_ButtonCancel opens LicenseAcitivity on top of it, and the one with id
 * AboutActivity_ButtonOK finishes it.
 */
package com.welneren.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welneren.pro.classes.Utils;

public class AboutActivity extends Activity {

	private Context context;
	private Button okButton, cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so whatever it applies is in place before the layout is
		// inflated.
		Utils.SetDialogTheme(AboutActivity.this);
		setContentView(R.layout.activity_about);
		this.setTitle(this.getResources().getText(R.string.title_activity_about));
		// Kept for the click listener below, where this would mean the anonymous listener rather
		// than the activity.
		context = this;
		this.cancelButton = (Button) this
				.findViewById(R.id.AboutActivity_ButtonCancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LicenseAcitivity.class);
				startActivity(intent);
			}
		});
		this.okButton = (Button) this
				.findViewById(R.id.AboutActivity_ButtonOK);
		this.okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
