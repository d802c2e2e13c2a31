package com.welneren.pro;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Uploads a local file, or a folder with everything under it, into a folder of the computer.
 * params[0] is the host, params[1] the local path and params[2] the remote folder. Each file goes on
 * its own connection to port 8000: "u;<size>;<remote path>", the service answers "ok", takes the
 * bytes and answers "done". A folder keeps its name and inner folders on the computer. The first
 * failure ends the upload.
 */
public class SendFiles extends AsyncTask<String, Integer, String> {
	// Turns true when the task ends, whatever happened, so a watcher polling it can stop.
	public volatile boolean isUploadComplete = false;
	public String FileTitle;
	// The 1-based number of the file being sent.
	public int FilePosition = 0;
	private TextView fileCountText;
	private TextView fileSizeText;
	private TextView fileNameText;
	private TextView progressText;
	private OnDownloadProgress progressListener = null;
	private OnLanDownloadComplete completeListener = null;

	public SendFiles(TextView txtFileCount, TextView txtFileSize, TextView txtFileName,
			TextView txtProgress, Context cont) {
		fileCountText = txtFileCount;
		fileSizeText = txtFileSize;
		fileNameText = txtFileName;
		progressText = txtProgress;
	}

	public SendFiles(OnDownloadProgress _progress, OnLanDownloadComplete _complete, Context _context) {
		progressListener = _progress;
		completeListener = _complete;
	}

	@Override
	protected String doInBackground(String... params) {
		String Result = "";
		try {
			File local = new File(params[1]);
			ArrayList<File> files = new ArrayList<File>();
			collectFiles(local, files);
			boolean sent = true;
			for (int i = 0; i < files.size() && sent && !isCancelled(); i++) {
				File file = files.get(i);
				FilePosition = i + 1;
				FileTitle = file.getName();
				// The path below the local item's parent, e.g. "Photos\2014\a.jpg" for a folder.
				String relative = file.getPath().substring(local.getParent().length() + 1)
						.replace(File.separatorChar, '\\');
				sent = sendFile(params[0], remotePath(params[2], relative), file, files.size());
			}
			if (sent && !isCancelled())
				Result = remotePath(params[2], local.getName());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isUploadComplete = true;
		}
		return Result;
	}

	private static void collectFiles(File file, ArrayList<File> files) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					collectFiles(child, files);
		} else {
			files.add(file);
		}
	}

	private static String remotePath(String directory, String relative) {
		return directory.endsWith("\\") ? directory + relative : directory + "\\" + relative;
	}

	/** Progress is (max, current, total files, file position, 1 on the first report of a file). */
	private boolean sendFile(String host, String remotePath, File file, int totalFiles) throws Exception {
		Socket socket = new Socket(host, 8000);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("u;" + file.length() + ";" + remotePath).getBytes("UTF-8"));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String reply = in.readLine();
			if (!"ok".equals(reply)) {
				System.out.println("Upload refused: " + reply);
				return false;
			}
			int max = (int) file.length();
			publishProgress(max, 0, totalFiles, FilePosition, 1);
			FileInputStream fin = new FileInputStream(file);
			byte b[] = new byte[64 * 1024];
			int bytesRead;
			long sent = 0;
			try {
				while (!isCancelled() && (bytesRead = fin.read(b)) > 0) {
					out.write(b, 0, bytesRead);
					sent += bytesRead;
					publishProgress(max, (int) sent, totalFiles, FilePosition, 0);
				}
			} finally {
				fin.close();
			}
			out.flush();
			return !isCancelled() && "done".equals(in.readLine());
		} finally {
			socket.close();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressListener != null) {
			progressListener.ProgressUpdated(values);
		} else {
			if (values[4] == 1) {
				fileNameText.setText(FileTitle);
				fileSizeText.setText(formatSize(values[0]));
				fileCountText.setText(values[3] + " / " + values[2]);
			}
			progressText.setText(formatSize(values[1]));
		}
	}

	@Override
	protected void onPostExecute(String Result) {
		if (completeListener != null)
			completeListener.LanDownloadComplete(Result);
	}

	private String formatSize(long size) {
		if (size < 1024)
			return size + " Bytes";
		if (size < 1024 * 1024)
			return size / 1024 + " KB";
		return size / 1024 / 1024 + " MB";
	}
}
