package com.evmenex.droidsender.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules AppConstants holds that the sender, the lyrics and the activation dialog rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppConstantsTest {

    /** A loopback server: /file.txt answers Range requests with 206 and a Content-Range total. */
    private static HttpServer serve(final byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.txt", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.equals("bytes=0-")) {
                ex.getResponseHeaders().add("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
                ex.sendResponseHeaders(206, body.length);
            } else {
                ex.sendResponseHeaders(200, body.length);
            }
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void httpRequestGivesTheSizeOrSavesTheBodyAndFailsOnErrors() throws Exception {
        byte[] body = "[00:01.00]la la\n".getBytes(StandardCharsets.UTF_8);
        HttpServer server = serve(body);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // the size probe DlnaDelegate makes for an item without a size (range from 0)
            assertEquals(body.length, AppConstants.httpRequest(null, "GET", "", base + "/file.txt", "", null, null, "", 0, 0, 0, null));
            // the lyrics download: the body lands in the file and the reported size comes back
            File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lyric.txt");
            long n = AppConstants.httpRequest(null, "GET", "", base + "/file.txt", "", null, null, "", 0, -1, 0, out.getPath());
            assertEquals(body.length, n);
            assertEquals(out.length(), n);
            assertEquals("[00:01.00]la la\n", AppConstants.readTextFile(out.getPath(), "UTF-8"));
            // a missing resource is an error, not a size
            assertEquals(-1, AppConstants.httpRequest(null, "GET", "", base + "/none", "", null, null, "", 0, -1, 1, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void listingsDropHiddenAndUnknownEntriesButKeepMediaAndFolders() {
        AppConstants ac = new AppConstants();
        String[] names = { "movie.MKV", ".hidden.mp4", "song.flac", "notes.doc", "Photos" };
        int shown = 0;
        for (String name : names) {
            int category = name.equals("Photos") ? 32 : AppConstants.fileTypeOf(name);
            AppConstants.FileItem item = ac.new FileItem(2, category, name, "smb://h/s/" + name, 10,
                    AppConstants.checkFormat(name, 10, category), 0L, "", null);
            if (AppConstants.isListable(item)) shown++;
        }
        assertEquals(3, shown);
        assertEquals(8, AppConstants.fileTypeOf("http://10.0.0.2:8200/MediaItems/12.JPG?x=1"));
    }

    @Test
    public void smbEntryResolvesToAnSmbRootOfTheHostAlone() {
        AppConstants.ListEntry e = new AppConstants().new ListEntry(4, 1, "nas", "192.168.5.9", "", true, null, "bob", "pw");
        e.refreshPaths();
        assertEquals("smb://192.168.5.9/", e.resolvedPath);
        assertEquals("/192.168.5.9", e.subPath);
    }

    @Test
    public void subnetAndActivationCodeAndDurationRules() {
        assertTrue(AppConstants.isSameSubnet("192.168.1.20:49152", "http://192.168.1.7:8200/desc.xml"));
        assertFalse(AppConstants.isSameSubnet("192.168.1.20", "192.168.2.20"));
        assertTrue(AppConstants.isValidCode("0123456789"));
        assertFalse(AppConstants.isValidCode("01234O6789"));
        assertEquals("01:02:05", AppConstants.formatDuration(3725));
    }

    @Test
    public void hidingAnOlderOverlayToastLeavesTheCurrentOneRunning() {
        int first = AppConstants.showOverlayToast(-1, null, "", 0, null, 0, 0, 0);
        int second = AppConstants.showOverlayToast(-1, null, "", 7000, null, 0, 0, 0);
        AppConstants.showOverlayToast(first, null, "", 0, null, 0, 0, 0);
        assertEquals(second, AppConstants.toastSeq);
        assertEquals(7000, AppConstants.toastStyle);
        AppConstants.showOverlayToast(second, null, "", 0, null, 0, 0, 0);
        assertTrue(AppConstants.toastSeq != second);
        assertEquals(0, AppConstants.toastStyle);
    }
}
