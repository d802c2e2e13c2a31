/*
 * Runs a small HTTP server on the loopback address that streams whichever SMB file setStreamSrc
 * last stored, so a player on the same device can fetch it by URL. getInstance builds the single
 * instance on first use, and its constructor starts a daemon thread that accepts connections and
 * gives each one a thread of its own. Each client thread reads one request and answers it from a
 * fresh SmbFile handle for the current source, honouring one byte range, then closes the socket.
 * The source field is the only state those threads share with callers.
 */
package Classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * A loopback HTTP server on 127.0.0.1:PORT that serves the SMB file last handed to setStreamSrc,
 * with Range support so a video player can seek.
 */
public class Streamer {

    public static final int PORT = 7871;

    private static Streamer instance;

    /**
     * Volatile because it is written on the caller's thread and read by every client thread; a
     * transfer already copying keeps its own handle when this changes.
     */
    private volatile SmbFile source;

    /**
     * Synchronized so two first calls cannot both construct an instance and start two server
     * threads on the same port.
     */
    public static synchronized Streamer getInstance() {
        if (instance == null) {
            instance = new Streamer();
        }
        return instance;
    }

    private Streamer() {
        Thread server = new Thread("Streamer") {
            @Override
            public void run() {
                serve();
            }
        };
        // Daemon, so the accept loop never keeps the process alive on its own.
        server.setDaemon(true);
        server.start();
    }

    /**
     * Every request path is answered with this file until the next call. extra is not used.
     */
    public void setStreamSrc(SmbFile file, List<SmbFile> extra) {
        source = file;
    }

    private void serve() {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Set before bind so the port can be bound again while earlier connections on it
            // linger in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            // Bound to loopback only, so nothing outside the device can connect.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            // Loops until accept throws; a thread per connection means a long transfer does not
            // hold up a seek request that arrives on a new connection.
            while (true) {
                final Socket client = serverSocket.accept();
                new Thread("Streamer client") {
                    @Override
                    public void run() {
                        try {
                            answer(client);
                        } catch (IOException e) {
                            // The player closed the connection, e.g. to seek elsewhere.
                        } finally {
                            try {
                                client.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void answer(Socket client) throws IOException {
        // A client that sends nothing for 30 seconds makes a read throw, which the client thread
        // swallows before closing the socket.
        client.setSoTimeout(30000);
        // ISO-8859-1 maps each byte to one char, so header bytes come through unchanged whatever
        // they hold.
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        OutputStream out = client.getOutputStream();
        String requestLine = reader.readLine();
        if (requestLine == null) {
            return;
        }
        String range = null;
        String line;
        // Headers end at the first empty line or at end of stream; only Range is kept, and if it
        // appears twice the last one wins.
        while ((line = reader.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                range = line.substring(colon + 1).trim();
            }
        }
        // The method is the first space-separated token; anything but GET or HEAD gets 405 with an
        // empty body.
        String method = requestLine.split(" ")[0];
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            writeHeaders(out, "405 Method Not Allowed", null, 0, null);
            return;
        }
        if (source == null) {
            writeHeaders(out, "404 Not Found", null, 0, null);
            return;
        }
        // A handle of its own: a jcifs SmbFile keeps one open file, so requests must not share it.
        SmbFile file = new SmbFile(source.getURL(), (NtlmPasswordAuthentication) source.getPrincipal());
        long length = file.length();
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        if (mime == null) {
            mime = "application/octet-stream";
        }

        long start = 0;
        // Defaults cover the whole file; for an empty file end is -1, so count below is 0 and only
        // headers are sent.
        long end = length - 1;
        boolean partial = false;
        // Only the first range of "bytes=a-b", "bytes=a-" or "bytes=-n" is served.
        if (range != null && range.startsWith("bytes=")) {
            // Drops the "bytes=" prefix and keeps the text before any comma, e.g.
            // "bytes=0-99,200-299" becomes "0-99".
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    // Suffix form: on a 1000-byte file "-200" gives start 800 and end 999; a
                    // suffix longer than the file starts at 0.
                    start = Math.max(0, length - suffix);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (last.length() > 0) {
                        // An end past the file is clamped, e.g. "0-5000" on 1000 bytes serves
                        // 0-999.
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                // A spec with no dash leaves partial false, so the whole file goes out with 200.
                partial = dash >= 0;
            } catch (NumberFormatException e) {
                // A number that fails to parse falls back to the whole file; partial stays false
                // because its assignment above was skipped.
                start = 0;
                end = length - 1;
            }
            // For example "bytes=1000-" on a 1000-byte file, or "bytes=-0", which sets start to
            // the length, gets 416 with the total size.
            if (partial && (start >= length || start > end)) {
                writeHeaders(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                return;
            }
        }
        // For "500-" on 1000 bytes, count is 500 and the header reads "bytes 500-999/1000".
        long count = end - start + 1;
        if (partial) {
            writeHeaders(out, "206 Partial Content", mime, count, "bytes " + start + "-" + end + "/" + length);
        } else {
            writeHeaders(out, "200 OK", mime, length, null);
        }
        // HEAD gets the same headers as GET but no body.
        if (head || count <= 0) {
            return;
        }

        InputStream in = file.getInputStream();
        try {
            long skipped = 0;
            // skip may move less than asked, so it repeats until start is reached; a step that
            // moves nothing throws and ends this connection.
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    throw new IOException("Cannot skip to " + start);
                }
                skipped += n;
            }
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                // Never reads past the requested range; the cast fits in an int because the
                // minimum is at most the buffer length.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                // The loop also stops when the file ends before count reaches zero.
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the status line and headers as one ISO-8859-1 block and flushes it. Content-Length is
     * always sent, 0 for the error answers; Content-Type and Content-Range only when given.
     * Connection: close matches serve closing each socket after one request.
     */
    private void writeHeaders(OutputStream out, String status, String mime, long length, String contentRange) throws IOException {
        StringBuilder headers = new StringBuilder();
        headers.append("HTTP/1.1 ").append(status).append("\r\n");
        if (mime != null) {
            headers.append("Content-Type: ").append(mime).append("\r\n");
        }
        headers.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        headers.append("Accept-Ranges: bytes\r\n");
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes("ISO-8859-1"));
        out.flush();
    }
}
