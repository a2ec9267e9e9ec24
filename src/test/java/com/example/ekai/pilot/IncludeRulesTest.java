/*
 * Calls the helpers directly instead of going through a screen. Only the download and request
 * tests need a network: they start their own TestServer or a raw loopback socket and stop it at
 * the end.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the screens: MD5's text and image helpers, GroupStr's wording, ConnectApi's errors. */
@RunWith(RobolectricTestRunner.class)
public class IncludeRulesTest {
    @Test
    public void subStrCutsByUtf8BytesAndMarksTheCut() throws Exception {
        // The limit counts UTF-8 bytes. Each of these characters takes three bytes, so only one
        // fits in five, and the ellipsis marks the cut.
        assertEquals("你...", MD5.subStr("你好世界", 5));
        // Whitespace is removed before measuring; the three bytes left fit within five, so no mark
        // is added.
        assertEquals("abc", MD5.subStr(" a b\tc\n", 5));
        // Eighteen bytes are cut to the first ten, followed by the ellipsis.
        assertEquals("http://exa...", MD5.subStr("http://example.com", 10));
    }

    @Test
    public void computeSampleSizeRoundsToPowersOfTwoThenEights() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000×3000 is 300 times the 40000-pixel limit. Its square root, about 17.3, rounds up to
        // 18, and above 8 the size goes up to the next multiple of 8, which is 24.
        assertEquals(24, MD5.computeSampleSize(options, -1, 200 * 200));
        options.outWidth = 500;
        options.outHeight = 400;
        // 500×400 is five times the limit. The square root, about 2.24, rounds up to 3 and then to
        // the next power of two, 4.
        assertEquals(4, MD5.computeSampleSize(options, -1, 200 * 200));
        // With neither a side limit nor a pixel limit there is no reduction, so the result is 1.
        assertEquals(1, MD5.computeSampleSize(options, -1, -1));
        // A 50-pixel minimum side sets the size from the shorter side: 400 / 50 = 8.
        assertEquals(8, MD5.computeSampleSize(options, 50, 200 * 200));
    }

    @Test
    public void numbersAndRewardsAreWordedForTheScreen() throws Exception {
        // Single digits get a leading zero, and two-digit numbers stay as they are.
        assertEquals("07", MD5.NumberFormat(7));
        assertEquals("10", MD5.NumberFormat(10));
        // These reward texts come back unchanged.
        assertEquals("10 points", MD5.mp_repalce("10 points"));
        assertEquals("5 minutes", MD5.mp_repalce("5 minutes"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMD5(""));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void groupIsSimplifiedChineseInChina() {
        // The label depends on the configured region as well as the language: mainland China gets
        // the simplified form.
        assertEquals("第3组", new GroupStr().GroupStr("3"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void groupIsTraditionalChineseInTaiwan() {
        // Taiwan gets the traditional form of the same label.
        assertEquals("第3組", new GroupStr().GroupStr("3"));
    }

    @Test
    @Config(qualifiers = "zh-rSG")
    public void groupIsEnglishElsewhere() {
        // Chinese in Singapore still gets the English label.
        assertEquals("Group 3", new GroupStr().GroupStr("3"));
    }

    @Test
    public void anImageIsCachedUnderItsOwnExtensionAndOnlyWhenWhollyDownloaded() throws Exception {
        TestServer server = new TestServer();
        File cache = Files.createTempDirectory("cache").toFile();
        server.files.put("pic", new byte[]{1, 2, 3});
        // A complete download lands directly in the given cache directory and holds the served
        // bytes.
        File file = new MD5().getImageFile(server.url() + "pic", cache);
        assertEquals(cache, file.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        server.stop();

        // A loopback socket on a free port with a backlog of one sends a chunked reply with a
        // single chunk, then closes without the final zero-length chunk, so the body ends early.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = broken.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            new MD5().getImageFile("http://127.0.0.1:" + broken.getLocalPort() + "/b.png", cache);
            fail("a broken download throws");
        } catch (IOException expected) {
            // Only the earlier image remains, so the cut-off download left no file behind.
            assertEquals(1, cache.list().length);
        }
    }

    @Test
    public void aFailedRequestReachesTheHandlerAsMessageTwo() throws Exception {
        TestServer server = new TestServer();
        // Collects the what field of each message the API posts to its handler on the main looper.
        List<Integer> what = new CopyOnWriteArrayList<>();
        ConnectApi api = new ConnectApi(new Handler(Looper.getMainLooper(), m -> what.add(m.what)));
        // Five failures are set up in turn: Login returning 500; a feed request whose SessionCheck
        // returns 500; one whose SessionCheck reply has no flag; one whose SessionCheck says 1 but
        // whose FeedList returns 500; and a POST upload returning 500.
        server.codes.put("Login", 500);
        api.sendGetRequest("API.php?action=Login&user_name=a");
        TestServer.waitFor(() -> what.size() == 1);
        server.codes.put("SessionCheck", 500);
        api.sendGetRequest("API.php?action=FeedList&g_id=5");
        TestServer.waitFor(() -> what.size() == 2);
        server.codes.remove("SessionCheck");
        server.replies.put("SessionCheck", "{}");
        api.sendGetRequest("API.php?action=FeedList&g_id=5");
        TestServer.waitFor(() -> what.size() == 3);
        server.replies.put("SessionCheck", "{\"flag\":\"1\"}");
        server.codes.put("FeedList", 500);
        api.sendGetRequest("API.php?action=FeedList&g_id=5");
        TestServer.waitFor(() -> what.size() == 4);
        server.codes.put("UploadPhoto", 500);
        api.sendPostRequest("API.php?action=UploadPhoto", new StringEntity("x"));
        TestServer.waitFor(() -> what.size() == 5);
        // Every one of the five failures must arrive as message 2.
        assertTrue(what.stream().allMatch(w -> w == 2));
        server.stop();
    }
}
