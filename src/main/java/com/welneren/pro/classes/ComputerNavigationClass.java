package com.welneren.pro.classes;

import com.welneren.pro.GlobalVars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Browses the computer's drives and folders through its service on port 8000. The request is "l;"
 * plus a full path, or "-1" for the drive list, and the reply is one "name<tab>full path" line per
 * entry; a line without a tab is an error. Folders are named "Name\" and drives "C:\". Folder
 * listings start with "..", whose full path is ".." too, so both lists stay index-aligned.
 */
public class ComputerNavigationClass {
	private String host;
	// "-1" is the drive list (My Computer); otherwise a full path such as "C:\" or "C:\a\b".
	public String CurrentAddress = "-1";
	public ArrayList<String> lstComputerDirs = new ArrayList<String>();
	public ArrayList<String> lstComputerFullPath = new ArrayList<String>();
	public ArrayList<String> lstBackDirs = new ArrayList<String>();
	public int flag = GlobalVars.FLAG_MYCOMPUTER;
	public String FavoritesPath;

	public ComputerNavigationClass(String host) {
		// The player may pass "http://ip" or "http://ip:port/"; only the address is kept.
		this.host = host.replaceFirst("^\\w+://", "").replaceFirst("[:/].*$", "");
	}

	/** -1 lists the drives; any other index opens that entry of the current lists. */
	public ArrayList<String> getDirectoryContent(int index) {
		return getDirectoryContent(index == -1 ? "-1" : lstComputerFullPath.get(index));
	}

	/**
	 * Lists path and makes it the current address. The lists are built anew and swapped in at the
	 * end, because adapters on the UI thread hold the old ones. On a failure the listing is left
	 * empty apart from "..", so the user can still go back.
	 */
	public ArrayList<String> getDirectoryContent(String path) {
		ArrayList<String> dirs = new ArrayList<String>();
		ArrayList<String> fullPaths = new ArrayList<String>();
		if (!path.equals("-1")) {
			dirs.add("..");
			fullPaths.add("..");
		}
		try {
			BufferedReader in = request("l;" + path);
			String line;
			while ((line = in.readLine()) != null && line.indexOf('\t') >= 0) {
				dirs.add(line.substring(0, line.indexOf('\t')));
				fullPaths.add(line.substring(line.indexOf('\t') + 1));
			}
			if (line != null)
				System.out.println("Listing failed: " + line);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CurrentAddress = path;
		lstComputerFullPath = fullPaths;
		lstComputerDirs = dirs;
		return dirs;
	}

	/**
	 * Sends "st;" plus a full path. The reply is the port of an HTTP server for that file (it starts
	 * with "80"), or a message to show the user.
	 */
	public String RequestStream(String command) {
		try {
			BufferedReader in = request(command);
			String reply = in.readLine();
			in.close();
			return reply == null ? "No reply from " + host : reply.trim();
		} catch (Exception e) {
			return "Cannot reach " + host + ": " + e.getMessage();
		}
	}

	private BufferedReader request(String command) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, 8000), 5000);
		socket.setSoTimeout(30000);
		OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		out.write(command);
		out.flush();
		// Closing the reader closes the socket.
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}
}
