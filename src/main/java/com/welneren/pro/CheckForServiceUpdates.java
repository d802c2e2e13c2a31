/*
 * Fetches a small version file over HTTP on a worker thread, saves it under a fixed folder in
 * external storage, then reads its first line back to decide whether a newer service version
 * exists. onPreExecute acquires a wake lock, which onPostExecute or onCancelled releases.
 * doInBackground sets UpdateResult. onPostExecute then reads that flag on the UI thread and shows
 * an error toast, an update dialog, or both.
 */
package com.welneren.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file from the address in sUrl[0] and compares its first line with "1.0.0".
 * The result is null on success, the error text on failure, or "" when cancelled.
 */
public class CheckForServiceUpdates extends AsyncTask<String, Integer, String>
{
	private Context context;
	private PowerManager.WakeLock wakeLock;
	public boolean UpdateResult = false;
	public boolean IsCheckDone = false;
	
	public CheckForServiceUpdates(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected String doInBackground(String... sUrl)
	{
		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		BufferedReader br = null;

		try
		{
			URL url = new URL(sUrl[0]);
			connection = (HttpURLConnection) url.openConnection();

			connection.connect();

			// Any status other than 200, such as 404, ends the task here with the status code and
			// message as its result, so no file is written.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return "Server returned HTTP "
						+ connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			input = connection.getInputStream();
			new File(Environment.getExternalStorageDirectory(), "Droid Manager Pro").mkdirs();
			output = new FileOutputStream(Environment.getExternalStorageDirectory()
					.toString() + File.separator + "Droid Manager Pro"  + File.separator + "Update");
			
			byte[] data = new byte[4096];
			
			int count;
			
			// Copies the body in chunks of up to 4096 bytes until read returns -1 at end of
			// stream; a cancel seen between chunks stops the copy early.
			while ((count = input.read(data)) != -1)
			{
				
				if (isCancelled())
				{
					break;
				}
				output.write(data, 0, count);

			}

			// A cancelled task closes its streams and returns "" without reading the file;
			// AsyncTask then calls onCancelled instead of onPostExecute, so this value is never
			// shown.
			if(isCancelled())
			{
				if(input != null)
				{
					input.close();
				}
				if(connection != null)
				{
					connection.disconnect();
				}
				if(output != null)
				{
					output.close();	
				}
				
				return "";
			}	
			
			File currentFile = new File(Environment.getExternalStorageDirectory()
					.toString() + File.separator + "Droid Manager Pro"  + File.separator + "Update");
			
			
			br = new BufferedReader(new FileReader(currentFile));
			
			// Only the first line counts: "1.0.1" sets UpdateResult and "1.0.0" clears it. An
			// empty file makes readLine return null, and the resulting exception comes back as
			// error text through the catch below.
			String line = br.readLine();
			
			if(!line.equals("1.0.0"))
			{
				UpdateResult = true;
			}
			else
			{
				UpdateResult = false;
			}
			
			br.close();						
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return e.toString();
		}
		finally
		{
			try
			{
				if(output != null)
				{
					output.close();
				}
				if(input != null)
				{
					input.close();
				}
				if(br != null)
				{
					br.close();
				}
			}
			catch (IOException ignored)
			{
			}
			if(connection != null)
			{
				connection.disconnect();
			}
		}

		return null;	
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// A partial wake lock keeps the CPU running during the download even if the screen turns
		// off; onPostExecute releases it, or onCancelled when the task is cancelled.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		wakeLock.acquire();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);
	}
	
	@Override
	protected void onCancelled()
	{
		if(wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}
	
	@Override
	protected void onPostExecute(String rez)
	{
		if(wakeLock.isHeld())
		{
			wakeLock.release();
		}
		
		// Any non-null result is error text from doInBackground and is shown as a toast; the
		// update dialog below depends only on UpdateResult.
		if(rez != null)
		{
			Toast.makeText(context, "Update error: " + rez, Toast.LENGTH_LONG)
			.show();			
		}
		
		if(UpdateResult)
		{
			AlertDialog.Builder warningDialog =  new AlertDialog.Builder(context);              
			warningDialog
			.setMessage("New update available for windows service" +
					"\nPlease make sure to update both this app, and the Windows Service running on your computer by using Service Manager App on your Computer")
			.setPositiveButton("OK", null)
			.show();
		}
	}
}
