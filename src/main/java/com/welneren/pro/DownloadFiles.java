/*
 * Downloads a file or a whole folder tree from a LAN peer in the background and reports progress
 * to one of several sinks. doInBackground connects to the host on port 8000 and sends the
 * requested remote path. The first reply byte then picks ReceiveFile, where the body follows on
 * the same socket, or ReceiveFolders, which opens a new connection to port 8001 for each file. The
 * constructor picks the sink: modes 1 and 2 update views, mode 3 updates a status-bar
 * notification, and the listener constructor passes progress and the result to callbacks. The
 * returned path, empty on failure, reaches onPostExecute, which shows the outcome and releases any
 * wake lock taken in onPreExecute.
 */
package com.welneren.pro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Params are host, local destination folder and remote path; progress values are received bytes,
 * total bytes, file index and file count.
 */
public class DownloadFiles extends AsyncTask<String, Long, String> {
	private String message;
	private TextView progressText;
	private Context context;
	private ProgressBar progressBar;
	private TextView sizeText;
	private TextView fileCountText;
	private Socket socket;
	public String FilePath = "";
	public String FileToDownload;
	public boolean share = false;
	private String serverAddress;
	/**
	 * Maximum for the notification's progress bar, clamped to int range because setProgress takes
	 * ints.
	 */
	private int currentFileSize = 0;
	private int notificationCount = 0;
	/**
	 * Reset to true before each folder file, so the one-time label and notification setup runs
	 * once per file.
	 */
	private boolean firstUpdate = true;
	/**
	 * File count from the folder header; the folder loop stops once int_receivedFiles reaches it.
	 */
	public int FilesCount = 1;
	/**
	 * One-based index of the file being received, sent to progress as the third value.
	 */
	public int int_receivedFiles = 1;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.InboxStyle inboxStyle;
	private PowerManager.WakeLock wlock;
	/**
	 * Records that rootPath already holds the first folder, so later folders do not replace it.
	 */
	private boolean rootPathSet = false;
	private String rootPath = "";
	/**
	 * Picks the progress sink: 1 is a text view, 2 is a bar with counters, 3 is a notification;
	 * the default and listener constructors leave it at 0.
	 */
	private int mode = 0; //Default Mode = 0
	private int fileCounter = 0;
	/**
	 * Set to 1 when a folder file starts and cleared after the listener's first update, so the
	 * listener can tell that a new file began.
	 */
	int progressPending = 0;
	/**
	 * Static, so every instance shares it; ReceiveFolders sets it to 1 when external storage lacks
	 * room for a file and to 0 after each file it receives.
	 */
	public static int ResultFlag = 0;
	private OnLanDownloadComplete completeListener = null;
	private OnDownloadProgress progressListener = null;  

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
			// Mode 3 never takes a wake lock, nor do modes 0 and 1 without a context; onPostExecute
			// releases it only outside mode 3, and onCancelled when cancelled.
			if(mode != 3 && context != null) {
			PowerManager pm = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			
			wlock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wlock.acquire();
			}
	}
	public DownloadFiles(){
		mode = 0;
	}
	public DownloadFiles(TextView txtProgress, String Message){
		message = Message;
		mode = 1;
		progressText = txtProgress;
	}
	public DownloadFiles(NotificationCompat.Builder Build, NotificationManager NotificationManage, Context cont){
		notificationBuilder = Build;
		notificationManager = NotificationManage;
		inboxStyle = new NotificationCompat.InboxStyle();
		context = cont;
		mode = 3;
	}
	public DownloadFiles(ProgressBar barProgress, TextView txtSize, String Message, TextView txtProgress,
			TextView txtFileCount, Context cont){
		mode = 2;
		progressText = txtProgress;
		progressBar = barProgress;
		fileCountText = txtFileCount;
		sizeText = txtSize;
		context = cont;
	}
	/**
	 * Mode stays 0 here, so no views are used and progress goes to the callback.
	 */
	public DownloadFiles(OnLanDownloadComplete _download, OnDownloadProgress _progress, Context _context){
		completeListener = _download; 
		progressListener = _progress;
		context = _context;
		
	}

	@Override
	protected String doInBackground(String... params){
				// Stays empty if connecting or reading fails, and callers treat an empty result as
				// failure.
				String Result = "";
				try {
					socket = new Socket(params[0], 8000);
					serverAddress = params[0];
					socket.setReuseAddress(true);
					OutputStreamWriter wr = new OutputStreamWriter(socket
							.getOutputStream());
					// The request is "d;" plus the remote path with no terminator; flushing sends
					// it before the code blocks on the reply byte.
					wr.write("d;" + params[2]);
					wr.flush();
					InputStream in = socket.getInputStream();

					int IsFolder = in.read();

					System.out.println("Result Is: " + IsFolder);

					// Only the byte '0' selects a single file; any other byte, end of stream (-1)
					// included, takes the folder path.
					if (String.valueOf((char) IsFolder).equals("0")) {
						Result = ReceiveFile(params[1]);

					} else {
						Result = ReceiveFolders(params[1]);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				return Result;
	}
	/**
	 * Each pass opens a new connection to port 8001, reads a folder line and a file line, and
	 * writes that file under the folder. It repeats until the file index reaches FilesCount, or
	 * until cancellation, low storage or an error ends it.
	 */
	public String ReceiveFolders(String DestinationAddress) {

		String FolderPath;
		FileOutputStream fout = null;
		
		while (true) {
			try {

		socket = new Socket(serverAddress, 8001);

		InputStream in = socket.getInputStream();
		// Header lines are read byte by byte, so the file body that follows stays in the stream;
		// only the text before the first ';' names the folder.
		String folder = readField(in, '\n');
		folder = folder.substring(0, folder.indexOf(";"));

		if (DestinationAddress.length() == 0) {
			FolderPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + folder;
		} else {
			FolderPath = DestinationAddress + File.separator + folder;

		}

		System.out.println("Pathis: " + FolderPath.replaceAll("\\\\", File.separator));

		// Backslashes sent by the peer become the local separator, so a folder named a\b is
		// created as nested folders.
		FolderPath = FolderPath.replaceAll("\\\\", File.separator);

		File baseDir = DestinationAddress.length() == 0
				? Environment.getExternalStorageDirectory()
				: new File(DestinationAddress);
		// The canonical check refuses a folder name that resolves outside the base, such as one
		// that climbs with "..".
		if (!isInsideDirectory(baseDir, new File(FolderPath))) {
			throw new IOException("Invalid folder name: " + folder);
		}
		
		if(!rootPathSet) {
			rootPath = FolderPath;
			rootPathSet = true;
		}
		
		File dir = new File(FolderPath);

		if (dir.exists() == false) {
			dir.mkdirs();
		}

		System.out.println("Folder Path = " + dir.getPath());

			String line = readField(in, '\n');

			File receivedFile;

			// The file line is name;size;count; and each field is cut at the next ';'. For
			// example, report.pdf;2048;3; gives a 2048-byte file named report.pdf and a count of
			// 3.
			String fileName = line.substring(0, line.indexOf(";"));
			line = line.substring(fileName.length() + 1);
			String fileSize = line.substring(0, line.indexOf(";"));
			line = line.substring(fileSize.length() + 1);
			String fileCount = line.substring(0, line.indexOf(";"));
			FilesCount = Integer.valueOf(fileCount);
			long fileLength = Long.valueOf(fileSize);
			FileToDownload = fileName;

			// Free space is measured on external storage even when another destination was given;
			// too little space sets ResultFlag to 1 and ends the loop without an error.
			if (Environment.getExternalStorageDirectory().getUsableSpace() > fileLength) {

				long received_bytes = 0;
				byte b[] = new byte[1024 * 800];
				int bytesRead;
				String shortend = File.separator + fileName;
				receivedFile = new File(FolderPath + shortend);
				// The file must lie inside the current folder, so a name such as ../x is refused.
				if (!isInsideDirectory(dir, receivedFile)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				receivedFile.createNewFile();

				fout = new FileOutputStream(receivedFile);

				if (mode == 3) {
					currentFileSize = (int) Math.min(fileLength, Integer.MAX_VALUE);
					notificationBuilder.setProgress(0, 0, false);

				} else {
					if (progressListener == null){
					try {
						// A size beyond int range fails to parse, and the bar's maximum is left
						// unchanged.
						progressBar.setMax(Integer.valueOf(String.valueOf(fileLength)));
					} catch (Exception ex) {

					}
				}}

				InputStream in_stream = socket.getInputStream();

				firstUpdate = true;
				progressPending = 1;

				while ((bytesRead = in_stream.read(b)) > 0) {

					fout.write(b, 0, bytesRead);
					fout.flush();
					received_bytes += bytesRead;
					// Notification mode skips publishProgress and updates the notification from
					// this background thread.
					if (mode != 3) {
						publishProgress(received_bytes, fileLength,
								(long) int_receivedFiles, Long.valueOf(fileCount));
					} else {
						updateNotificationWithWarning(shortend, fileLength,
								received_bytes, int_receivedFiles);
					}

					if (received_bytes == fileLength || isCancelled()) {
						// Cancelling deletes the entries directly inside the current folder, not
						// its subfolders, then leaves the loop; the short-file check below is
						// skipped when cancelled.
						if (isCancelled()) {
							String[] children = dir.list();
							for (int i = 0; i < children.length; i++) {
								new File(dir, children[i]).delete();
							}
						}
						break;

					}

				}
				// A sender that closes early leaves the file short, which ends the folder as a failure.
				if (received_bytes < fileLength && !isCancelled()) {
					throw new EOFException("Connection closed before the end of " + fileName);
				}
				ResultFlag = 0;
			} else {
				ResultFlag = 1;
				break;

			}

			int_receivedFiles++;

			System.out.println("RESCEIVED FILES: " + int_receivedFiles
					+ "RECEIVEDFOLDER:" + fileCount + "::" + FilesCount);
			socket.setReuseAddress(true);
			socket.close();
			// Trace: with a count field of 3, the index goes from 1 to 2 after the first file and
			// to 3 after the second, so the loop stops there.
			if (int_receivedFiles == FilesCount
					|| int_receivedFiles > FilesCount || isCancelled()) {
				break;
			}
			try {
				// Short pause before the next connection to port 8001.
				Thread.sleep(100);
			} catch (Exception ex) {
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("------------------------------------------------");
			// A failed folder returns "", as a failed single file does.
			rootPath = "";
			break;

		}
		}
		try {
			fout.close();

		} catch (Exception ep) {

		}

		try {
			socket.close();
		} catch (Exception ep) {

		}
		

		// Also stored in FilePath, which the completion notification opens.
		return FilePath = rootPath;

	}

	/**
	 * A single file arrives on the control socket itself, with a header "name;size;" read one byte
	 * at a time.
	 */
	public String ReceiveFile(String DestinationAddress) {

		long FileSize;

		try {
			InputStream in = socket.getInputStream();

			String filename = readField(in, ';');
			String filesize = readField(in, ';');

			// A size that is not a number throws, and the method then returns FilePath unchanged.
			FileSize = Long.valueOf(filesize);

			byte b[] = new byte[1024 * 800];

			File receivedFile;

			int bytesRead;
			long received_bytes = 0;

			if (!new File(DestinationAddress).exists()) {
				new File(DestinationAddress).mkdirs();

			}

			String FilePathAndName = "";
			if (DestinationAddress.length() != 0) {
				FilePathAndName = DestinationAddress + File.separator
						+ filename;
			} else {
				FilePathAndName = Environment.getExternalStorageDirectory()
						+ File.separator + filename;
			}

			receivedFile = new File(FilePathAndName);
			File baseDir = DestinationAddress.length() != 0
					? new File(DestinationAddress)
					: Environment.getExternalStorageDirectory();
			// Resolving both paths keeps a received name from writing outside the destination.
			if (!isInsideDirectory(baseDir, receivedFile)) {
				throw new IOException("Invalid file name: " + filename);
			}
			receivedFile.createNewFile();

			FileOutputStream fout = new FileOutputStream(receivedFile);
			FileToDownload = receivedFile.getName();

			// Mode 2 sets the bar's maximum to the file size; a size past int range is ignored.
			if (mode == 2) {
				try {
					progressBar.setMax(Integer.valueOf(String.valueOf(FileSize)));
				} catch (Exception e) {
				}
			} else {
				if (mode == 3){
				inboxStyle
						.setBigContentTitle(context.getResources().getText(R.string.str_warning));
				currentFileSize = (int) Math.min(FileSize, Integer.MAX_VALUE);
				notificationBuilder.setProgress(0, 0, false);}

			}

			InputStream in_stream = socket.getInputStream();

			// Waits for each chunk and pauses 200 ms after it. The loop ends when the byte count
			// equals the size, or when cancelled; an empty file passes once, reading nothing. A
			// sender that closes early ends it with an error.
			while (true) {
				if ((bytesRead = FileSize == 0 ? 0 : in_stream.read(b)) < 0) {
					throw new EOFException("Connection closed before the end of " + filename);
				} else {

					fout.write(b, 0, bytesRead);

					received_bytes += bytesRead;
					if (mode != 3) {
						publishProgress(received_bytes, FileSize, (long) int_receivedFiles, 1l);

					} else {
						updateNotification(filename, FileSize, received_bytes);

					}

					try {
						Thread.sleep(200);
					} catch (Exception ex) {

					}

					// FilePath is set only after a full transfer, so an error or a cancel leaves
					// it as it was; a cancel also deletes the partial file.
					if (received_bytes == FileSize || isCancelled()) {
						if (isCancelled()) {
							receivedFile.delete();
						} else {
							FilePath = receivedFile.getAbsolutePath();
						}
						fout.flush();
						fout.close();
						break;

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				// The finally block closes the control socket whether the transfer ended, failed
				// or was cancelled.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return FilePath;

	}

	/**
	 * Reads up to the end char one byte at a time, so no byte after it is taken from the stream;
	 * the text is decoded as a reader in the default charset would. A closed stream throws.
	 */
	private static String readField(InputStream in, char end) throws IOException {
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != end) {
			if (b < 0)
				throw new EOFException("Connection closed in a header");
			field.write(b);
		}
		return field.toString();
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
	 * added to the base so that /data/ab does not pass for base /data/a; the base itself also
	 * counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Adds the name and size lines once per file, then on each call raises the badge number and
	 * moves the bar; the fixed id 550 makes every post replace the same notification.
	 */
	private void updateNotification(String shortend, long FileSize,
			long received_bytes) {
		if (firstUpdate) {
			inboxStyle = new NotificationCompat.InboxStyle();

			for (String eventLine : new String[] {
					context.getResources().getText(R.string.str_file_name).toString() + " "
							+ shortend,
					context.getResources().getText(R.string.str_file_size).toString() + " "
							+ formatSize(FileSize) }) {
				inboxStyle.addLine(eventLine);
			}
			notificationBuilder.setStyle(inboxStyle);

			firstUpdate = false;
		}
		notificationBuilder.setNumber(++notificationCount);
		notificationBuilder.setProgress(currentFileSize,
				(int) Math.min(received_bytes, Integer.MAX_VALUE), false);
		notificationManager.notify(550, notificationBuilder.build());
	}

	/**
	 * Like updateNotification, but the size line also shows the file index over FilesCount, and
	 * the badge rises only once per file.
	 */
	private void updateNotificationWithWarning(String shortend,
			long FileSize, long received_bytes, int DownloadedFiles) {
		if (firstUpdate) {
			inboxStyle = new NotificationCompat.InboxStyle();

			for (String eventLine : new String[] {
					context.getResources().getText(R.string.str_file_name).toString() + " "
							+ shortend,
					context.getResources().getText(R.string.str_file_size).toString() + " "
							+ formatSize(FileSize) + " - "
							+ context.getResources().getText(R.string.str_warning) + " "
							+ DownloadedFiles + " / " + FilesCount }) {
				inboxStyle.addLine(eventLine);
			}
			notificationBuilder.setStyle(inboxStyle);

			notificationBuilder.setNumber(++notificationCount);
			firstUpdate = false;
		}
		notificationBuilder.setProgress(currentFileSize,
				(int) Math.min(received_bytes, Integer.MAX_VALUE), false);
		notificationManager.notify(550, notificationBuilder.build());
	}

	/**
	 * For a file, opens it with ACTION_VIEW and a MIME type taken from the text after the last
	 * '.'; a name with no dot uses the whole name. For a folder, opens the local browser with the
	 * path under extra "5". A failed download is shown as failed and opens nothing.
	 */
	private void showCompletedNotification() {

		File file = new File(FilePath);
		Intent intent = null;
		if (file.isFile()) {
			try {
				intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String extension = file.getName().substring(
						file.getName().lastIndexOf(".") + 1);
				String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension.toLowerCase());
				intent.setDataAndType(Uri.fromFile(file), mimeType);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(
						context,
						context.getResources().getText(R.string.str_error_open),
						Toast.LENGTH_LONG).show();
			}
		} else {
			intent = new Intent(context.getApplicationContext(),
					LocalFilesBrowserActivity.class);
			intent.putExtra(GlobalVars.str_LocalDirectory, FilePath);

		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context
				.getApplicationContext());
		stackBuilder.addParentStack(QuestionActivity.class);
		// Adds the Intent to the top of the stack
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later completion replace the extras of
		// an earlier pending intent with the same code.
		PendingIntent pIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (FilePath.length() != 0)
			notificationBuilder.setContentIntent(pIntent);
		notificationBuilder.setContentTitle(context.getResources().getText(FilePath.length() == 0
				? R.string.str_download_failed : R.string.str_download_complete));
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setOngoing(false);
		// Clearing the style and the progress removes the inbox lines and the bar, so only the
		// title and the tap action remain.
		notificationBuilder.setStyle(null);
		notificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(550, notificationBuilder.build());

	}

	@Override
	protected void onPostExecute(String Result) {
		// Mode 3 takes no wake lock, so none is released on this branch.
		if (mode == 3) {    
			showCompletedNotification();
		} else {


			if(completeListener != null){
			completeListener.LanDownloadComplete(Result);
			      if (wlock != null && wlock.isHeld())
			          wlock.release();  
			} else {
				if (wlock != null && wlock.isHeld())
			          wlock.release();
				// Only ReceiveFolders sets ResultFlag to 1, on a file larger than the free space.
				if (ResultFlag == 1) {
					progressText.setText("Low Memory for External Storage");
					progressText.setTextColor(Color.RED);}

			}
		}}

	@Override
	protected void onCancelled() {
		if (wlock != null && wlock.isHeld())
			wlock.release();
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		if (progressListener != null){
			try {
				// Each long is turned into an int through its text, so a value past int range
				// throws, is caught and leaves progressPending set. The count is passed minus one:
				// a single file sends 1, so the listener gets 0.
				progressListener.ProgressUpdated(Integer.valueOf(String.valueOf(progress[0])), 
						Integer.valueOf(String.valueOf(progress[1])), Integer.valueOf(String.valueOf(progress[2])), 
						Integer.valueOf(String.valueOf(progress[3]))-1, progressPending);
				progressPending = 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
		switch (mode) {
		case 0:
			break;
		case 1:
			// Mode 1 writes the message and the total size once per file.
			if (firstUpdate) {
				progressText.setText(message + progress[1]);
				firstUpdate = false;
			}
			break;
		case 2:
			progressText.setText(formatSize(progress[0]));
			if (firstUpdate) {
				sizeText.setText(formatSize(progress[1]));
				// The shown file number counts first updates, one per file.
				fileCountText.setText(++fileCounter + " / "
						+ FilesCount);
				firstUpdate = false;
			}
			try {
				progressBar.setProgress(Integer.valueOf(String
						.valueOf(progress[0])));
			} catch (Exception ex) {

			}
			break;
		case 3:
			break;

		}}

	}

	/**
	 * Picks the unit by the number of decimal digits (1–3 Bytes, 4–6 KB, 7–9 MB, more GB), then
	 * divides by the matching power of 1024 and drops the fraction; 2500000 has 7 digits, so
	 * 2500000/1048576 gives "2  MB".
	 */
	private String formatSize(long fileSize) {
		String Formatted_fileSize = "";
		long toround = 0;
		if (String.valueOf(fileSize).length() > 0
				&& String.valueOf(fileSize).length() < 4) {
			Formatted_fileSize = " Bytes";

		} else if (String.valueOf(fileSize).length() > 3
				&& String.valueOf(fileSize).length() < 7) {
			Formatted_fileSize = " KB";
			toround = fileSize / 1024;
		} else if (String.valueOf(fileSize).length() > 6
				&& String.valueOf(fileSize).length() < 10) {
			Formatted_fileSize = " MB";
			toround = fileSize / 1024 / 1024;
		} else {
			Formatted_fileSize = " GB";
			toround = fileSize / 1024 / 1024 / 1024;
		}
		return  toround + " " + Formatted_fileSize;
	}}
