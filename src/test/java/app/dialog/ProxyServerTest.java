package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ProxyServerTest {
	@Test
	public void servesARegisteredFileByNameWithRange() throws Exception {
		File dir = Files.createTempDirectory("proxy").toFile();
		File file = new File(dir, "my clip.mp4");
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(file.toPath(), data);
		ProxyServer server = new ProxyServer(0);
		try {
			server.register(file.getPath());
			URL url = new URL("http://127.0.0.1:" + server.getPort() + "/" + ProxyServer.encodeName("my clip.mp4"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestProperty("Range", "bytes=100-199");
			assertEquals(206, c.getResponseCode());
			assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
			assertEquals("video/mp4", c.getContentType());
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(Arrays.copyOfRange(data, 100, 200), in.readAllBytes());
			}
			HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/none.mp4").openConnection();
			assertEquals(404, missing.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
