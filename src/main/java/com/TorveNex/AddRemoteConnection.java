/*
 * Shows a form, sized as a tall dialog, to create a LAN client entry or edit one passed by the
 * caller. onCreate fills the fields from a passed client, wires the anonymous checkbox to the
 * credential fields, and sets up confirm and cancel. Confirm runs validateInput and, only on
 * success, builds or updates the client. onFocusChange marks empty required fields as the user
 * leaves them.
 */
package com.TorveNex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.Objects.LanClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form for creating or editing a LanClient. Confirm returns it under extra str_LAN_CLIENT with
 * int_NEW_LAN_SERVER_SUCCESS; cancel returns int_NEW_LAN_SERVER_FAILED with no data.
 */
public class AddRemoteConnection extends Activity implements View.OnFocusChangeListener
{
	EditText domainField, hostField, usernameField, passwordField,displayNameField;
	Button confirmButton, cancelButton;
	TextView titleView;
	CheckBox anonymousCheck;
	Intent resultIntent;
	Typeface typeface;
	boolean editing=false;
	LanClient client=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The window takes 80% of the screen height at full width. On a 1920-pixel-tall screen the
		// height is 1536.
		int height=(int)(metrics.heightPixels * 0.8);

		setContentView(R.layout.activity_add_remote_connection);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);

		titleView=(TextView)findViewById(R.id.remote_dialog_custom_title);
		domainField=(EditText)findViewById(R.id.lan_DomainName);
		hostField=(EditText)findViewById(R.id.lan_ServerIP);
		usernameField=(EditText)findViewById(R.id.lan_username);
		passwordField=(EditText)findViewById(R.id.lan_password);
		displayNameField=(EditText)findViewById(R.id.lan_display_name);

		typeface=Typeface.createFromAsset(getResources().getAssets(),"Roboto-Medium.ttf");

		titleView.setText(getString(R.string.title_activity_add_remote_connection));
		titleView.setTypeface(typeface);
		((TextView)findViewById(R.id.new_remote_example)).setTypeface(typeface);

		anonymousCheck=(CheckBox)findViewById(R.id.lan_anonyoms);
		anonymousCheck.setTypeface(typeface);

		confirmButton=(Button)findViewById(R.id.lan_btnDismiss);
		cancelButton=(Button)findViewById(R.id.lan_btnCancel);

		confirmButton.setTypeface(typeface);
		cancelButton.setTypeface(typeface);

		resultIntent=new Intent();

		try
		{
			// The presence of extra str_LAN_CLIENT alone decides edit mode.
			editing=getIntent().hasExtra(GlobalVars.str_LAN_CLIENT);

			client=(LanClient)getIntent().getSerializableExtra(GlobalVars.str_LAN_CLIENT);

			// Without a passed client, client is null and toString throws here. The catch then
			// skips the filling below, so the fields start empty and resultIntent stays the fresh
			// intent.
			System.out.println("IN ADD !! : "+client.toString());

			domainField.setText(client.getDomainName());
			displayNameField.setText(client.getDisplayName());
			hostField.setText(client.getHostAddress());
			usernameField.setText(client.getUsername());
			passwordField.setText(client.getPassword());

			// In edit mode the launching intent itself carries the result, so its other extras go
			// back to the caller too.
			resultIntent = getIntent();

			// This runs before the checkbox listener is attached. A loaded anonymous client
			// therefore leaves the username and password fields enabled until the box is toggled.
			anonymousCheck.setChecked(client.getIsAnonymous());

			}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Checking the box disables both credential fields, and validateInput then skips them as
		// well.
		anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				usernameField.setEnabled(!isChecked);
				passwordField.setEnabled(!isChecked);

			}
		});


		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {

				if(validateInput())
				{

					// A new client is built from the host field with id -1; an edited client keeps
					// its id and takes the host field's address.
					if(!editing) {
						client=new LanClient("",hostField.getText().toString());
						client.setClientID(-1);
					}
					client.setHostaddress(hostField.getText().toString());

					// Empty domain or display-name text is stored as an empty string.
					if(domainField.getText().length()!=0)
					client.setDomainName(domainField.getText().toString());
					else
						client.setDomainName("");


					if(displayNameField.getText().length()!=0)
					client.setDisplayName(displayNameField.getText().toString());
					else
						client.setDisplayName("");

					client.setIsAnonymous(anonymousCheck.isChecked());
					// Credentials are written only when the box is unchecked. An edited client
					// switched to anonymous keeps its stored username and password.
					if (!anonymousCheck.isChecked()) {
						client.setUsername(usernameField.getText().toString());
						client.setPassword(passwordField.getText().toString());
					}

						resultIntent.putExtra(GlobalVars.str_LAN_CLIENT, client);
						setResult(GlobalVars.int_NEW_LAN_SERVER_SUCCESS,resultIntent);
						finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancel sets no data, only the failure code.
				setResult(GlobalVars.int_NEW_LAN_SERVER_FAILED);
				finish();
			}
		});

		hostField.setOnFocusChangeListener(this);
		usernameField.setOnFocusChangeListener(this);
		passwordField.setOnFocusChangeListener(this);

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
			// Checked when focus leaves the field. An empty host, username or password gets the
			// validation error, and any text clears it.
			if(!hasFocus)
			{
				if(((EditText)view).getText().length()==0)
					((EditText)view).setError(getResources().getText(R.string.str_error_validation));
				else
					((EditText)view).setError(null);
			}
	}

	private boolean validateInput()
	{
		// Every check runs without stopping early, so each failing field shows its own error at
		// once.
		boolean isValid=true;

		String ip=hostField.getText().toString();

		Pattern pattern = Patterns.IP_ADDRESS;

		Matcher matcher = pattern.matcher(ip);

		if(hostField.getText().length()==0) {
			hostField.setError(getResources().getText(R.string.str_error_validation));
			isValid=false;
		}

		if(!matcher.matches()) {
			hostField.setError(getResources().getText(R.string.str_ip_notvalid));
			isValid=false;
		}

		// Credentials are required only when the anonymous box is unchecked.
		if(!anonymousCheck.isChecked())
		{

			if(usernameField.getText().length()==0) {
				usernameField.setError(getResources().getText(R.string.str_error_validation));
				isValid=false;
			}

			if(passwordField.getText().length()==0) {
				passwordField.setError(getResources().getText(R.string.str_error_validation));
				isValid=false;
			}
		}

		return isValid;
	}

}
