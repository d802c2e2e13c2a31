/*
 * Shows a dialog that sends the file named in the launching intent to the computer at the given IP
 * address, into the given remote directory. onCreate starts a SendFiles task with the four text
 * views it is given. It then starts uploadWatcher, which polls the task's isUploadComplete flag
 * every 500 ms. Once the flag is true, the watcher relabels the cancel button as Close on the UI
 * thread through handler. The button cancels the task only while the upload is unfinished, and
 * closes the dialog in both cases.
 */
package com.welneren.pro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welneren.pro.classes.Utils;

public class AndroidToPCDialog extends Activity
{
	private TextView fileCountView, fileSizeView, fileNameView, progressView;
	private Button cancelButton;
	private Handler handler;
	
	private String remoteIpAddress, localPath, remoteDirectory;
	
	
	private  SendFiles sendFilesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		Utils.SetDialogTheme(this);
		setContentView(R.layout.activity_android_to_pcdialog);
		setFinishOnTouchOutside(false);
		setTitle(getResources().getText(R.string.str_send_to_computer));
		fileCountView = (TextView) findViewById(R.id.AndroidToPC_txtFileCount);
		fileSizeView = (TextView) findViewById(R.id.AndroidToPC_txtFileSize);
		fileNameView = (TextView) findViewById(R.id.AndroidToPC_txtFileName);
		progressView = (TextView) findViewById(R.id.AndroidToPC_txtProgress);
		handler = new Handler();

		
		cancelButton  = (Button) findViewById(R.id.AndroidToPC_btnCancel);
		sendFilesTask = new SendFiles(fileCountView, fileSizeView, fileNameView, progressView, this);
		localPath = getIntent().getStringExtra(GlobalVars.str_FILENAME);
		remoteIpAddress = getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);
		// Read under the same "5" key that ComputerFilesBrowser uses for the directory it returns.
		remoteDirectory = getIntent().getStringExtra("5");
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				if(sendFilesTask.isUploadComplete == false)
				{
					// cancel(true) also interrupts the task's background thread if it is running.
					sendFilesTask.cancel(true);
				}
				AndroidToPCDialog.this.finish();				
			}
		});
				
		
		sendFilesTask.execute(remoteIpAddress, localPath, remoteDirectory);
		uploadWatcher.start();	
	}
	
	// Waits for the upload to finish, then turns the cancel button into a close button
	Thread uploadWatcher = new Thread(new Runnable() {
		
		@Override
		public void run() {
			while(sendFilesTask.isUploadComplete == false)
			{
				try {
					Thread.sleep(500);
				} catch (Exception e) {					
				}
				
			}
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					cancelButton.setText(getResources().getText(R.string.str_close));
					
				}
			});
			
		}
	});


}
