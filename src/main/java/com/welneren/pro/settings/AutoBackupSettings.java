/*
 * Dialog-themed screen whose switch shows whether the database returns any scheduled backup, and
 * toggles it: on schedules the current folder, off cancels the first backup read back. The folder
 * starts as that backup's source path, or external storage when there is none. A file picked
 * through AndroidFileChooser replaces the folder with the file's parent, cancels any existing
 * schedule and schedules again. The database is opened in onCreate and closed in onDestroy. After
 * each change readBackup reads the schedule back, so the backup field follows what the database
 * returns.
 */
package com.welneren.pro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.TorveNex.AndroidFileChooser;
import com.welneren.pro.DatabaseHandler;
import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.BackupInformationClass;
import com.welneren.pro.classes.Utils;

import java.io.File;

/**
 * Turns the scheduled backup of one folder on and off. The schedule is the first row that
 * DatabaseHandler.getScheduledBackups reads back; off cancels it. Select picks a file with
 * AndroidFileChooser and schedules the folder that holds it instead. The default folder is external
 * storage.
 */
public class AutoBackupSettings extends Activity {

	private Switch backupSwitch;
	private Button cancelButton, selectButton;
	private DatabaseHandler database;
	private BackupInformationClass backup = null;
	private String folder;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the layout inflated next uses it.
		Utils.SetDialogTheme(this);
		setContentView(R.layout.activity_auto_backup_settings);
		setTitle(getResources().getText(R.string.str_auto_backup_settings));
		context = this;

		database = new DatabaseHandler(this);
		database.openDataBase();
		// readBackup needs the database opened on the line above, and the starting folder depends
		// on its result.
		readBackup();
		folder = backup == null ? Environment.getExternalStorageDirectory().getPath() : backup.getSourcePath();

		backupSwitch = (Switch) findViewById(R.id.switch1);
		cancelButton = (Button) findViewById(R.id.autobackup_cancel);
		selectButton = (Button) findViewById(R.id.autobackup_select);

		// The starting state is set before the listener is attached, so this call neither
		// schedules nor cancels anything.
		backupSwitch.setChecked(backup != null);
		backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The backup checks turn the listener into a no-op when the switch already matches
				// the stored state, as after the setChecked(true) in onActivityResult.
				if (isChecked && backup == null) {
					scheduleBackup();
					Toast.makeText(context, getResources().getText(R.string.str_auto_backup_enable), Toast.LENGTH_SHORT).show();
				} else if (!isChecked && backup != null) {
					// The field is cleared after cancelling so that switching on again schedules a
					// new backup.
					database.CancelBackup(backup.getBackupId());
					backup = null;
					Toast.makeText(context, getResources().getText(R.string.str_auto_backup_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});

		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context, AndroidFileChooser.class), GlobalVars.int_SELECT_FILE);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GlobalVars.int_SELECT_FILE && resultCode == GlobalVars.int_SELECTED_FILE) {
			// Only the parent folder of the chosen file is used. Any existing schedule is
			// cancelled first, so the old folder is no longer scheduled.
			folder = new File(data.getStringExtra(GlobalVars.str_FILENAME)).getParent();
			if (backup != null)
				database.CancelBackup(backup.getBackupId());
			scheduleBackup();
			backupSwitch.setChecked(true);
			Toast.makeText(context, getResources().getText(R.string.str_set_as_autoback_folder) + ": " + folder, Toast.LENGTH_LONG).show();
		}
	}

	private void scheduleBackup() {
		// The folder's own name is the first argument, and the full folder path is passed as both
		// of the others; readBackup then picks up the stored row.
		database.ScheduleBackup(new File(folder).getName(), folder, folder);
		readBackup();
	}

	/** getScheduledBackups appends to lstBackups, so it is emptied first. */
	private void readBackup() {
		database.lstBackups = null;
		database.getScheduledBackups();
		backup = database.lstBackups.isEmpty() ? null : database.lstBackups.get(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}
}
