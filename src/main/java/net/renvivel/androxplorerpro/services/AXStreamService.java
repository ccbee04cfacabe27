/*
 * Serves the file registered with setStreamUri over plain HTTP on the loopback address so a media
 * player can read a network file by URL. onCreate binds the socket and starts the accept loop, and
 * onDestroy closes the socket, which ends that loop. Each connection gets its own thread, handles
 * one request and is then closed. A request for any other path, or one made before a file is
 * registered, gets 404.
 */
package net.renvivel.androxplorerpro.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import net.renvivel.androxplorerbase.util.UriHelper;

/**
 * Local HTTP server on 127.0.0.1:5322 that streams the registered network file to a media
 * player. The request path is the encoded form of UriHelper.resolve(uri, null); byte ranges are
 * honoured so the player can seek.
 */
public class AXStreamService extends Service {
	public static final int PORT = 5322;

	/**
	 * Static so the registration outlives any one service instance; each request reads it only
	 * after its headers have arrived.
	 */
	private static Uri streamUri;
	private ServerSocket serverSocket;

	/** Registers the smb:// file that the next requests ask for. */
	public static void setStreamUri(Uri uri) {
		streamUri = uri;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			serverSocket = new ServerSocket();
			// Set before bind so the port can be bound again right after an earlier instance has
			// closed it.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		} catch (IOException e) {
			// Null tells onDestroy there is nothing to close.
			serverSocket = null;
			stopSelf();
			return;
		}
		final ServerSocket listening = serverSocket;
		Thread acceptThread = new Thread(new Runnable() {
			public void run() {
				// Once onDestroy closes the socket, accept throws, the catch swallows it and this
				// check ends the loop.
				while (!listening.isClosed()) {
					try {
						final Socket socket = listening.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						// the socket was closed by onDestroy
					}
				}
			}
		}, "AXStreamService");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Reads bytes as chars up to '\n', dropping '\r', so no byte past the line is consumed;
	 * returns null only at end of stream with nothing read.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.append((char) c);
		if (c == -1 && line.length() == 0)
			return null;
		return line.toString();
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String request = readLine(in);
			if (request == null)
				return;
			String range = null;
			String header;
			// Headers run up to the blank line; only the last Range header is kept, minus its
			// six-character name.
			while ((header = readLine(in)) != null && header.length() > 0)
				if (header.toLowerCase().startsWith("range:"))
					range = header.substring(6).trim();

			String[] parts = request.split(" ");
			// Read once so a concurrent setStreamUri cannot make the compared file and the opened
			// file differ.
			Uri uri = streamUri;
			if (parts.length < 2 || uri == null
					|| !Uri.decode(parts[1].substring(1)).equals(UriHelper.resolve(uri, null).toString())) {
				writeHeader(out, "404 Not Found", "Content-Length: 0\r\n");
				return;
			}
			SmbFile file = new SmbFile(uri.toString());
			long length = file.length();
			long start = 0;
			long end = length - 1;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				// Only the first range is used, and the -1 limit keeps an empty side: with length
				// 1000, "bytes=-200" gives 800 to 999 and "bytes=100-5000" gives 100 to 999.
				String[] bounds = range.substring(6).split(",")[0].split("-", -1);
				if (bounds[0].trim().length() == 0) {
					start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
				} else {
					start = Long.parseLong(bounds[0].trim());
					if (bounds[1].trim().length() > 0)
						end = Math.min(end, Long.parseLong(bounds[1].trim()));
				}
				partial = true;
			}
			// An empty file has end -1, so it gets 416 even without a Range header.
			if (start > end || start >= length) {
				writeHeader(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length
						+ "\r\nContent-Length: 0\r\n");
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			String headers = "Content-Type: " + (type != null ? type : "application/octet-stream")
					+ "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - start + 1) + "\r\n";
			if (partial)
				headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
			writeHeader(out, partial ? "206 Partial Content" : "200 OK", headers);
			// HEAD gets the same headers, Content-Length included, but no body.
			if (parts[0].equals("HEAD"))
				return;

			SmbRandomAccessFile source = new SmbRandomAccessFile(file, "r");
			try {
				source.seek(start);
				byte[] buffer = new byte[65536];
				long remaining = end - start + 1;
				while (remaining > 0) {
					int read = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					// Stops early if the file yields fewer bytes than its reported length.
					if (read <= 0)
						break;
					out.write(buffer, 0, read);
					remaining -= read;
				}
				out.flush();
			} finally {
				source.close();
			}
		} catch (IOException e) {
			// the player closed the connection or the server failed
		} catch (NumberFormatException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void writeHeader(OutputStream out, String status, String headers) throws IOException {
		// Connection: close matches the one request per socket; the finally block in serve closes
		// the socket.
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
	}
}
