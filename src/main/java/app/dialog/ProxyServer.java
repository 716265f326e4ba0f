package app.dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.evmenex.droidsender.delegate.CifsBrowser;

import jcifs.smb.SmbFile;

/**
 * Local HTTP server on one port: a registered local path or SMB URL is served under its file name
 * (http://host:port/<encodeName(name)>), with Range requests. A name that was not registered is
 * looked up beside the last registered file, so the player finds sidecar subtitles the same way.
 */
public class ProxyServer implements Runnable {
	public static final Map<String, String> mimeTypes = new HashMap<String, String>();
	static {
		String[] table = {
				"mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
				"mov", "video/quicktime", "flv", "video/x-flv", "wmv", "video/x-ms-wmv", "ts", "video/mp2t",
				"mpg", "video/mpeg", "mpeg", "video/mpeg", "3gp", "video/3gpp", "webm", "video/webm",
				"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
				"flac", "audio/flac", "ogg", "audio/ogg", "wma", "audio/x-ms-wma", "ape", "audio/x-ape",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
				"txt", "text/plain", "srt", "text/plain", "ssa", "text/plain", "ass", "text/plain", "lrc", "text/plain" };
		for (int i = 0; i + 1 < table.length; i += 2)
			mimeTypes.put(table[i], table[i + 1]);
	}

	private final ServerSocket serverSocket;
	private final Map<String, String> files = new HashMap<String, String>();
	private String lastDir = null;
	private volatile boolean running = true;

	public ProxyServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		Thread t = new Thread(this, "ProxyServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Makes url (a local path or an smb:// URL) reachable under its file name. */
	public void register(String url) {
		int sep = url.lastIndexOf('/');
		synchronized (files) {
			files.put(url.substring(sep + 1), url);
			lastDir = url.substring(0, sep + 1);
		}
	}

	public static String encodeName(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (running) {
			try {
				final Socket s = serverSocket.accept();
				Thread t = new Thread() {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (serverSocket.isClosed())
					return;
			}
		}
	}

	private void serve(Socket s) {
		InputStream in = null;
		try {
			s.setSoTimeout(30000);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String line = r.readLine();
			if (line == null)
				return;
			String[] req = line.split(" ");
			String range = null;
			while ((line = r.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("range:"))
					range = line.substring(6).trim();
			}
			OutputStream out = s.getOutputStream();
			String name = req.length > 1 ? req[1] : "/";
			int q = name.indexOf('?');
			if (q >= 0)
				name = name.substring(0, q);
			name = URLDecoder.decode(name, "UTF-8");
			name = name.substring(name.lastIndexOf('/') + 1);
			String url;
			synchronized (files) {
				url = files.get(name);
				if (url == null && lastDir != null)
					url = lastDir + name;
			}
			long length = -1;
			if (url != null && url.startsWith("smb://")) {
				SmbFile f = CifsBrowser.openFileOrNull(url);
				in = CifsBrowser.openStream(f);
				if (in != null)
					length = f.length();
			} else if (url != null) {
				File f = new File(url.startsWith("file://") ? url.substring(7) : url);
				if (f.isFile()) {
					in = new FileInputStream(f);
					length = f.length();
				}
			}
			if (in == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				return;
			}
			long start = 0, end = length - 1;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				String[] se = range.substring(6).split(",")[0].split("-", -1);
				try {
					if (se[0].trim().length() > 0) {
						start = Long.parseLong(se[0].trim());
						if (se[1].trim().length() > 0)
							end = Math.min(Long.parseLong(se[1].trim()), length - 1);
					} else {
						start = Math.max(0, length - Long.parseLong(se[1].trim()));
					}
					partial = true;
				} catch (NumberFormatException e) {
				}
			}
			if (partial && (start >= length || start > end)) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.flush();
				return;
			}
			int dot = name.lastIndexOf('.');
			String mime = dot >= 0 ? mimeTypes.get(name.substring(dot + 1).toLowerCase()) : null;
			StringBuilder h = new StringBuilder();
			h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			h.append("Content-Type: ").append(mime != null ? mime : "application/octet-stream").append("\r\n");
			h.append("Accept-Ranges: bytes\r\n");
			h.append("Content-Length: ").append(end - start + 1).append("\r\n");
			if (partial)
				h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
			h.append("Connection: close\r\n\r\n");
			out.write(h.toString().getBytes("ISO-8859-1"));
			if (!"HEAD".equals(req[0])) {
				long skip = start;
				while (skip > 0) {
					long n = in.skip(skip);
					if (n <= 0)
						break;
					skip -= n;
				}
				byte[] buf = new byte[64 * 1024];
				long left = end - start + 1;
				while (left > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0)
						break;
					out.write(buf, 0, n);
					left -= n;
				}
			}
			out.flush();
		} catch (Throwable th) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
