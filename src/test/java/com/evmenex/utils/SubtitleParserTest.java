package com.evmenex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.evmenex.airplaydmr.WaxPlayService;

/** Subtitles and lyrics as the player loads them: from an HTTP peer (here on loopback). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubtitleParserTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String path, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void srtCuesAreFoundByTime() {
        // BOM-less UTF-8 with Chinese text: it must not be decoded as GBK.
        String url = serve("/movie.srt", "1\r\n00:00:01,000 --> 00:00:02,000\r\n你好\r\n世界\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,500\r\nSecond line\r\n\r\n");
        SubtitleParser parser = new SubtitleParser();
        assertEquals(2, parser.loadSubtitle(url, 15000));
        assertEquals(0, parser.findEntryIndex(1500));
        assertEquals("你好<br>世界", parser.getText(0));
        assertEquals(-1, parser.findEntryIndex(2500));
        assertEquals(1, parser.findEntryIndex(4500));
        assertEquals("Second line", parser.getText(1));
        assertEquals(-1, parser.findEntryIndex(5000));
    }

    @Test
    public void assCentisecondsAreHundredths() {
        String url = serve("/movie.ass", "[Script Info]\nTitle: t\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:05.20,0:00:06.50,Default,,0,0,0,,{\\b1}Bold{\\b0} text\\Nnext\n");
        SubtitleParser parser = new SubtitleParser();
        assertEquals(1, parser.loadSubtitle(url, 15000));
        assertEquals(-1, parser.findEntryIndex(5100));
        assertEquals(0, parser.findEntryIndex(5300));
        assertEquals(0, parser.findEntryIndex(6400));
        assertEquals(-1, parser.findEntryIndex(6600));
        assertEquals("Bold text<br>next", parser.getText(0));
    }

    @Test
    public void assEventsGroupedByStyleAreFoundByTime() {
        String url = serve("/styled.ass", "[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:05.00,0:00:06.00,Sign,,0,0,0,,Later sign\n"
                + "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Early line\n");
        SubtitleParser parser = new SubtitleParser();
        assertEquals(2, parser.loadSubtitle(url, 15000));
        assertEquals("Early line", parser.getText(parser.findEntryIndex(1500)));
        assertEquals("Later sign", parser.getText(parser.findEntryIndex(5500)));
    }

    @Test
    public void lrcOneDigitFractionIsTenths() {
        WaxPlayService.ssp = System.getProperty("java.io.tmpdir");
        String url = serve("/tenths.lrc", "[00:01.5]Half past one\n[00:03.0]Three\n");
        SubtitleParser parser = new SubtitleParser();
        assertEquals(2, parser.loadLyric(url, 15000));
        assertEquals(-1, parser.findEntryIndex(1200));
        assertEquals(0, parser.findEntryIndex(1600));
    }

    @Test
    public void lrcLinesAreSortedAndLastUntilTheNext() {
        WaxPlayService.ssp = System.getProperty("java.io.tmpdir");
        String url = serve("/song.lrc", "[ti:Song]\n[00:12.00][01:30.50]Chorus\n[00:20.50]Verse\n");
        SubtitleParser parser = new SubtitleParser();
        assertEquals(3, parser.loadLyric(url, 15000));
        assertEquals(-1, parser.findEntryIndex(11000));
        assertEquals("Chorus", parser.getText(parser.findEntryIndex(15000)));
        assertEquals("Verse", parser.getText(parser.findEntryIndex(60000)));
        assertEquals(2, parser.findEntryIndex(91000));
        assertEquals("Chorus", parser.getText(2));
    }

    @Test
    public void failedLyricDownloadLeavesNothingRunning() {
        WaxPlayService.ssp = System.getProperty("java.io.tmpdir");
        SubtitleParser parser = new SubtitleParser();
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/none.lrc";
        assertTrue(parser.loadLyric(missing, 15000) < 0);
        long start = System.currentTimeMillis();
        parser.clear();
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
