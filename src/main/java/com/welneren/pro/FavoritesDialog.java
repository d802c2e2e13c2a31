/*
 * Shows a dialog-styled screen that asks for a favorite's title and returns it to the caller as an
 * activity result. The title comes from the launching intent's str_TITLE extra.
 */
package com.welneren.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welneren.pro.classes.Utils;

public class FavoritesDialog extends Activity {
	private Button saveButton,cancelButton;
	private EditText titleEditText;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.SetDialogTheme(this);
		setContentView(R.layout.activity_favorit_dialog);
		setTitle(getIntent().getStringExtra(GlobalVars.str_TITLE));
		saveButton = (Button) findViewById(R.id.btnFavoritSave);
		cancelButton = (Button) findViewById(R.id.btnFavoritCancel);
		titleEditText = (EditText) findViewById(R.id.txtFavoritTitle);
		context = this;
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.putExtra(GlobalVars.str_FAVORITTITLE, titleEditText.getText().toString());
			// The typed text goes back under str_FAVORITTITLE with the OK code, even when it is
			// empty.
			setResult(GlobalVars.int_FAVORITDIALOG_OK, intent);
			finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View arg0) {
			// Cancel returns its own result code and no data intent.
			setResult(GlobalVars.int_FAVORITDIALOG_CANCEL);
			finish();
			}
		});
}
}
