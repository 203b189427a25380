/*
 * Checks the static helpers in UrlUtils under Robolectric. These cover URL building with the
 * locale path, locale choice from stored preferences, Code 128 barcode drawing and the rule for
 * opening inside the WebView. They also cover host canonicalization with IPv6 parsing, duration
 * formatting, byte-range checks, socket sinks and sources, and chunked logging. The locale tests
 * read and write the application's default SharedPreferences.
 */
package app.net.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;
import okio.BufferedSink;
import okio.Okio;
import okio.SegmentedByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsUrls() {
        // Doubled slashes collapse, and /us/en is inserted after the host. resolveUrl inserts it
        // too when its flag is true; with false the path is appended as it is.
        assertEquals("http://localhost:18080/us/en/account/info", UrlUtils.buildUrl("http://localhost:18080/", "/account//info"));
        assertEquals("http://localhost:18080/a/b", UrlUtils.joinUrl("http://localhost:18080//a/", "b"));
        // The space in the path is percent-encoded as %20.
        assertEquals("http://localhost:18080/us/en/a%20b", UrlUtils.resolveUrl("http://localhost:18080", "a b", true));
        assertEquals("https://localhost/x", UrlUtils.resolveUrl("https://localhost", "x", false));
        Bundle params = new Bundle();
        params.putString("jan", "4549");
        params.putInt("skipped", 3);
        // Only the Bundle's string entries become query parameters; the int entry is left out, and
        // the // before p collapses.
        assertEquals("http://localhost/p?jan=4549", UrlUtils.createUrl("http://localhost//p", params));
        // A string that is not a URL throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> UrlUtils.buildQueryUrl("not a url", null));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void appLocaleTakesStoredLanguageThenForcedDefaultThenDevice() {
        assertEquals(2, UrlUtils.getLangSettingList(context).size());
        assertEquals("es", UrlUtils.getLangSettingMap(context).get(2).language);
        assertEquals(new Locale("en", "US", ""), UrlUtils.getAppLocale(context));
        // Storing es under applicationLangSetting switches the language but keeps the US country.
        // The locale context and the process default Locale both follow.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("applicationLangSetting", "es").commit();
        assertEquals(new Locale("es", "US", ""), UrlUtils.getAppLocale(context));
        assertEquals(new Locale("es", "US", ""), UrlUtils.getDefaultLocaleContext(context).getResources().getConfiguration().getLocales().get(0));
        assertEquals(new Locale("es", "US", ""), Locale.getDefault());
    }

    @Test
    public void pinpointLocaleWinsOverAppLocale() {
        // A stored pinpointLocaleInfo JSON wins; once it is removed, the pinpoint context falls
        // back to en-US.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pinpointLocaleInfo", "{\"language\":\"ja\",\"country\":\"JP\",\"variant\":\"\"}").commit();
        assertEquals(Locale.JAPAN, UrlUtils.getPinpointContext(context).getResources().getConfiguration().getLocales().get(0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pinpointLocaleInfo").commit();
        assertEquals(Locale.US, UrlUtils.getPinpointContext(context).getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void createsCode128Barcode() {
        // Draws 16 digits into a 300 by 40 bitmap. Column 0 of the middle row is white margin, and
        // more than 50 of that row's 300 pixels are black bars.
        Bitmap bitmap = UrlUtils.createBarcode("1234567890123456", 300, 40);
        assertEquals(300, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 20));
        int black = 0;
        for (int x = 0; x < 300; x++) {
            if (bitmap.getPixel(x, 20) == 0xFF000000) {
                black++;
            }
        }
        assertTrue(black > 50);
    }

    @Test
    public void opensOnlyWholeMatchesInWebView() {
        // A URL on the configured host and the app's own scheme open inside the WebView. localhost
        // appearing only in the path of another host does not, and neither does the empty string.
        assertTrue(UrlUtils.shouldOpenInWebView("http://localhost:18080/us/en/terms"));
        assertTrue(UrlUtils.shouldOpenInWebView("mujipassport://signInWithApple?code=1"));
        assertFalse(UrlUtils.shouldOpenInWebView("https://example.org/localhost/"));
        assertFalse(UrlUtils.shouldOpenInWebView(""));
    }

    @Test
    public void canonicalizesHosts() {
        // Brackets are stripped and the longest zero run becomes ::. With two runs of two zeros
        // the first run wins, so the 0:0 after db8 is the one compressed.
        assertEquals("2001:db8::1:0:0:1", UrlUtils.canonicalHost("[2001:db8:0:0:1:0:0:1]"));
        assertEquals("1::", UrlUtils.canonicalHost("1:0:0:0:0:0:0:0"));
        assertEquals("::1", UrlUtils.canonicalHost("::1"));
        // A lone zero group is not compressed: 1:0:2 keeps its 0, and only the five-zero tail
        // becomes ::.
        assertEquals("1:0:2::", UrlUtils.canonicalHost("1:0:2:0:0:0:0:0"));
        assertEquals("192.0.2.128", UrlUtils.canonicalHost("::ffff:192.0.2.128"));
        assertEquals("1::102:304", UrlUtils.canonicalHost("1::1.2.3.4"));
        assertEquals("example.com", UrlUtils.canonicalHost("EXAMPLE.com"));
        // Spaces, empty input and two :: markers make the host invalid.
        assertNull(UrlUtils.canonicalHost("a b"));
        assertNull(UrlUtils.canonicalHost(""));
        assertNull(UrlUtils.canonicalHost("1::2::3"));
        // parseIpv6Address reads the range from 0 up to the given end. It returns null for nine
        // groups, a five-digit group, an octet of 256, an octet with a leading zero, a three-octet
        // tail, and too few groups.
        assertNull(UrlUtils.parseIpv6Address("1:2:3:4:5:6:7:8:9", 0, 17));
        assertNull(UrlUtils.parseIpv6Address("12345::", 0, 7));
        assertNull(UrlUtils.parseIpv6Address("::1.2.3.256", 0, 11));
        assertNull(UrlUtils.parseIpv6Address("::1.02.3.4", 0, 10));
        assertNull(UrlUtils.parseIpv6Address("::1.2.3", 0, 7));
        assertNull(UrlUtils.parseIpv6Address("1:2", 0, 3));
    }

    @Test
    public void formatsDurationsWithRounding() {
        // Values round half up at 500 ns and are padded to six characters. The unit switches at
        // 999_500 ns and at 999_500_000 ns, so 999_500 ns prints as 1 ms rather than 1000 µs.
        assertEquals("999 µs", UrlUtils.formatDuration(999_499));
        assertEquals("  1 ms", UrlUtils.formatDuration(999_500));
        assertEquals("  1 s ", UrlUtils.formatDuration(999_500_000));
        assertEquals("  0 µs", UrlUtils.formatDuration(0));
        // Negative halves round away from zero: -500 ns becomes -1 µs and -1.5 s becomes -2 s.
        assertEquals(" -1 µs", UrlUtils.formatDuration(-500));
        assertEquals(" -1 ms", UrlUtils.formatDuration(-999_500));
        assertEquals(" -2 s ", UrlUtils.formatDuration(-1_500_000_000));
    }

    @Test
    public void checksByteRanges() {
        // Three segments of 3, 4 and 3 bytes. The directory holds the cumulative ends 3, 7 and 10,
        // followed by one position per segment.
        SegmentedByteString segmented = new SegmentedByteString(
                new byte[][]{new byte[3], new byte[4], new byte[3]}, new int[]{3, 7, 10, 0, 0, 0});
        // Byte 2 lies in segment 0, byte 3 starts segment 1 and byte 9 lies in segment 2.
        assertEquals(0, UrlUtils.getSegmentIndex(segmented, 2));
        assertEquals(1, UrlUtils.getSegmentIndex(segmented, 3));
        assertEquals(2, UrlUtils.getSegmentIndex(segmented, 9));
        // rangeEquals compares count bytes from each offset. From offset 1 the bytes 2, 3 match;
        // from offset 0 the 1 and the 9 differ.
        assertTrue(UrlUtils.rangeEquals(new byte[]{1, 2, 3}, 1, new byte[]{9, 2, 3}, 1, 2));
        assertFalse(UrlUtils.rangeEquals(new byte[]{1, 2, 3}, 0, new byte[]{9, 2, 3}, 0, 2));
        // For size 10, offset 8 with count 2 ends exactly at the size. Count 3 runs past it, and a
        // negative offset is rejected.
        UrlUtils.checkOffsetAndCount(10, 8, 2);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> UrlUtils.checkOffsetAndCount(10, 8, 3));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> UrlUtils.checkOffsetAndCount(10, -1, 1));
        // Only an AssertionError with both a cause and the getsockname message counts.
        assertTrue(UrlUtils.isGetsocknameError(new AssertionError("getsockname failed", new RuntimeException())));
        assertFalse(UrlUtils.isGetsocknameError(new AssertionError("getsockname failed")));
    }

    @Test
    public void socketSinkAndSourceCarryBytes() throws Exception {
        // Port 0 takes any free port. The sink wraps the client side and the source wraps the
        // accepted side, and four bytes cross between them.
        try (ServerSocket server = new ServerSocket(0);
             Socket client = new Socket("localhost", server.getLocalPort());
             Socket accepted = server.accept()) {
            BufferedSink sink = Okio.buffer(UrlUtils.socketSink(client));
            sink.writeUtf8("ping").flush();
            assertEquals("ping", Okio.buffer(UrlUtils.socketSource(accepted)).readUtf8(4));
        }
    }

    @Test
    public void logsRequestsAndLongMessages() {
        ShadowLog.clear();
        // The line "a" plus 9000 b's split into 4000, 4000 and 1000 make four entries under tag
        // OkHttp, and the INFO request is written at DEBUG. An empty message adds no entry.
        UrlUtils.logLongMessage(Log.INFO, "a\n" + "b".repeat(9000), null);
        assertEquals(4, ShadowLog.getLogsForTag("OkHttp").size());
        assertEquals(1000, ShadowLog.getLogsForTag("OkHttp").get(3).msg.length());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("OkHttp").get(0).type);
        UrlUtils.logLongMessage(Log.WARN, "", null);
        assertEquals(4, ShadowLog.getLogsForTag("OkHttp").size());
        // logRequest has no assertion here; it only has to complete for a task on a queue from
        // TaskRunner.INSTANCE.
        TaskQueue queue = TaskRunner.INSTANCE.newQueue();
        UrlUtils.logRequest(new Task("job", true) {
            @Override
            public long runOnce() {
                return -1;
            }
        }, queue, "scheduled");
    }
}
