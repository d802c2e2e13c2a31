package com.welneren.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welneren.pro.classes.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Asks for a password. Extra "LOGINGREQUEST" "0" checks it against the pref appPassword, "1" logs in
 * to the desktop service at extra "0" (IP) on port 8002. A right password returns int_LOGIN_SUCCESS
 * with "4" (host name) and "0" (IP) echoed; a wrong one lets the user try again; Cancel or Back
 * returns int_LOGIN_FAILED.
 */
public class LogIn extends Activity {

	private EditText passwordText;
	private Button cancelButton, loginButton;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.SetDialogTheme(this);
		setContentView(R.layout.activity_log_in);
		setTitle(getResources().getText(R.string.title_activity_log_in));
		setFinishOnTouchOutside(false);
		context = this;
		setResult(GlobalVars.int_LOGIN_FAILED);

		passwordText = (EditText) findViewById(R.id.Login_txtPassword);
		cancelButton = (Button) findViewById(R.id.Login_btnCancel);
		loginButton = (Button) findViewById(R.id.Login_btnDismiss);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(GlobalVars.int_LOGIN_FAILED);
				finish();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = passwordText.getText().toString();
				if ("1".equals(getIntent().getStringExtra("LOGINGREQUEST"))) {
					loginButton.setEnabled(false);
					new RemoteLogin().execute(getIntent().getStringExtra("0"), password);
				} else {
					LoginResult(password.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("appPassword", "-1")));
				}
			}
		});
	}

	private void LoginResult(boolean success) {
		if (success) {
			Intent data = new Intent();
			data.putExtra("4", getIntent().getStringExtra("4"));
			data.putExtra("0", getIntent().getStringExtra("0"));
			setResult(GlobalVars.int_LOGIN_SUCCESS, data);
			finish();
		} else {
			passwordText.setText("");
			Toast.makeText(context, getResources().getText(R.string.str_error_wrong_password), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the device info followed by the password, "SERIAL;RELEASE;password;", with no line end,
	 * and reads one line back: "true" or "-3" means logged in. Returns null when the host cannot be
	 * reached.
	 */
	private class RemoteLogin extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(params[0], 8002), 5000);
				s.setSoTimeout(5000);
				OutputStreamWriter outToServer = new OutputStreamWriter(s.getOutputStream());
				outToServer.write(Build.SERIAL + ";" + Build.VERSION.RELEASE + ";" + params[1] + ";");
				outToServer.flush();
				String data = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.close();
				return data;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			loginButton.setEnabled(true);
			if (result == null) {
				Toast.makeText(context, getResources().getText(R.string.str_login_failed), Toast.LENGTH_LONG).show();
			} else {
				LoginResult(result.equals("true") || result.equals("-3"));
			}
		}
	}
}
