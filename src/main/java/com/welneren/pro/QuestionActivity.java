/*
 * Shows a dialog-styled question with three answer buttons and reports which one was pressed
 * through setResult before finishing. The caller tells the answers apart by the result code alone;
 * no data Intent is returned.
 */
package com.welneren.pro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welneren.pro.classes.Utils;

/**
 * Asks the user a question: the text of extra "12", or str_warning_question. Always allow, Allow
 * once and Block each close it with their own result: RESULT_FIRST_USER, + 1 and + 2.
 */
public class QuestionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.SetDialogTheme(this);
		setContentView(R.layout.activity_question);
		setTitle(getResources().getText(R.string.title_activity_security_question));

		TextView infoText = (TextView) findViewById(R.id.question_txtInfo);
		if (getIntent().getStringExtra(GlobalVars.str_TITLE) != null)
			infoText.setText(getIntent().getStringExtra(GlobalVars.str_TITLE));
		else
			infoText.setText(getResources().getText(R.string.str_warning_question));

		// The three codes count up from RESULT_FIRST_USER, so they never clash with RESULT_OK or
		// RESULT_CANCELED.
		setAnswer((Button) findViewById(R.id.question_alwaysallow), RESULT_FIRST_USER);
		setAnswer((Button) findViewById(R.id.question_allow_once), RESULT_FIRST_USER + 1);
		setAnswer((Button) findViewById(R.id.question_block), RESULT_FIRST_USER + 2);
	}

	/**
	 * Each listener captures its own code. Leaving with Back skips these listeners, so the caller
	 * gets the default RESULT_CANCELED.
	 */
	private void setAnswer(Button button, final int result) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(result);
				finish();
			}
		});
	}
}
