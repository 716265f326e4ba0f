package com.evmenex.droidsender;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test helper: Debian's samba (smbd) on 127.0.0.1:445 inside the test run's own network namespace, started once
 * per test JVM. Share "media" (user root, password PASSWORD; anonymous and guest refused) holds readme.txt,
 * clip.mp4 (BYTES), photo.png (200x100) and the folder "videos". startGuest adds a host that lets guests in.
 */
public class SambaServer {
	/** The password holds @, # and /, which an smb:// URL cannot carry as they are. */
	public static final String USER = "root", PASSWORD = "se@c#r/t";
	public static final byte[] BYTES = new byte[100000];
	private static File dir;
	private static Process smbd, guest;

	public static synchronized File start() throws Exception {
		if (smbd != null)
			return dir;
		if (!new File("/usr/sbin/smbd").exists())
			throw new AssertionError("samba is not installed (apt-get install samba)");
		dir = new File("target/samba").getAbsoluteFile();
		run("rm", "-rf", dir.getPath());
		File share = new File(dir, "share");
		new File(share, "videos/more").mkdirs();
		for (int i = 0; i < BYTES.length; i++)
			BYTES[i] = (byte) (i * 7);
		Files.write(new File(share, "clip.mp4").toPath(), BYTES);
		Files.write(new File(share, "readme.txt").toPath(), "hello".getBytes());
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(share, "photo.png"));
		smbd = smbd(dir, "lo", " restrict anonymous = 2\n map to guest = never\n",
				"[media]\n path = " + share.getPath() + "\n read only = yes\n valid users = " + USER + "\n");
		Process p = new ProcessBuilder("smbpasswd", "-c", dir + "/smb.conf", "-s", "-a", USER).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log/smbpasswd.out")).start();
		p.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
		p.getOutputStream().close();
		if (p.waitFor() != 0)
			throw new AssertionError("smbpasswd failed");
		listening(dir, "127.0.0.1");
		return dir;
	}

	/**
	 * A second smbd, on the test LAN's address (lan0, which ./test sets up), whose share "public" lets guests in.
	 * Returns that address.
	 */
	public static synchronized String startGuest() throws Exception {
		String host = org.evdelix.dmc.TestMediaServer.lanAddress();
		if (guest == null) {
			File dir = new File("target/samba-guest").getAbsoluteFile();
			run("rm", "-rf", dir.getPath());
			File share = new File(dir, "public");
			share.mkdirs();
			Files.write(new File(share, "readme.txt").toPath(), "hello".getBytes());
			guest = smbd(dir, "lan0", " map to guest = bad user\n",
					"[public]\n path = " + share.getPath() + "\n read only = yes\n guest ok = yes\n");
			listening(dir, host);
		}
		return host;
	}

	private static Process smbd(File dir, String iface, String guests, String shares) throws Exception {
		for (String d : new String[] { "private", "lock", "state", "cache", "run", "log" })
			new File(dir, d).mkdirs();
		String d = dir.getPath();
		String conf = "[global]\n workgroup = WORKGROUP\n server role = standalone server\n"
				+ " interfaces = " + iface + "\n bind interfaces only = yes\n smb ports = 445\n disable netbios = yes\n"
				+ guests + " load printers = no\n printcap name = /dev/null\n"
				+ " disable spoolss = yes\n private dir = " + d + "/private\n lock directory = " + d + "/lock\n"
				+ " state directory = " + d + "/state\n cache directory = " + d + "/cache\n pid directory = " + d + "/run\n"
				+ " ncalrpc dir = " + d + "/run/ncalrpc\n log file = " + d + "/log/log.%m\n"
				+ " passdb backend = tdbsam:" + d + "/private/passdb.tdb\n" + shares;
		try (FileOutputStream out = new FileOutputStream(new File(dir, "smb.conf"))) {
			out.write(conf.getBytes());
		}
		final Process started = new ProcessBuilder("smbd", "-F", "--debug-stdout", "-d", "1", "-s", d + "/smb.conf")
				.redirectErrorStream(true).redirectOutput(new File(dir, "log/smbd.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				started.descendants().forEach(ProcessHandle::destroy);
				started.destroy();
			}
		});
		return started;
	}

	private static void listening(File dir, String host) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, 445), 200);
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("smbd did not start, see " + dir + "/log/smbd.out");
	}

	private static void run(String... cmd) throws Exception {
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}
}
