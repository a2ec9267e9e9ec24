/*
 * Exercises the login screen against a TestServer. Before each test a fresh Login activity and a
 * temporary cache directory are created; logIn types a name and presses the button. The tests then
 * check the toast shown, the request sent, the values saved to Declare and the default shared
 * preferences, and whether MyGame starts. The last test covers the double back press that closes
 * the app.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    TestServer server;
    Login login;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the name field is filled in; the request goes out on the button click.
     */
    private void logIn(String name) {
        ((EditText) login.findViewById(R.id.username1)).setText(name);
        login.findViewById(R.id.loginbutton).performClick();
    }

    /**
     * Resolves a string resource so a toast can be compared with the text the screen shows.
     */
    private String toast(int id) {
        return login.getString(id);
    }

    @Test
    public void flagOneSavesTheLoginLoadsTheLogoAndOpensMyGame() throws Exception {
        server.files.put("logo/c.png", Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
        // flag 1 is a successful login. F2PW of 1 is expected to turn on get_user_p_f2, and c_logo
        // names the logo file on the server.
        server.replies.put("Login", "{\"flag\":\"1\",\"session_id\":\"S1\",\"team_px\":\"2\",\"ig_name\":\"Blue\","
                + "\"level\":\"0\",\"c_logo\":\"logo/c.png\",\"g_user_logo\":\"\",\"F2PW\":\"1\"}");
        logIn("team02");
        // The login reply and the logo download complete asynchronously, so the test polls for the
        // started activity.
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MyGame.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.request("Login").contains("user_name=team02"));
        assertEquals("S1", Declare.getSession_id());
        assertEquals("Blue", Declare.getCrowd());
        assertTrue(Declare.get_user_p_f2());
        assertNotNull(Declare.getC_logo());
        // A successful login is saved under CACHE_ENABLED together with the user, team and logo
        // path.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertTrue(prefs.getBoolean(Declare.CACHE_ENABLED, false));
        assertEquals("team02", prefs.getString(Declare.USER_NAME, null));
        assertEquals("2", prefs.getString(Declare.TEAM_PX, null));
        assertEquals("logo/c.png", prefs.getString(Declare.LOGO_URL, null));
    }

    @Test
    public void aLoginWithoutAUserLogoFieldOrWhoseLogoCannotBeSavedStillOpensMyGame() {
        // The logo is a single byte rather than an image, the reply has no g_user_logo field and
        // the cache directory does not exist, yet MyGame must still open.
        server.files.put("logo/c.png", new byte[]{1});
        server.replies.put("Login", "{\"flag\":\"1\",\"session_id\":\"S1\",\"team_px\":\"2\",\"ig_name\":\"Blue\","
                + "\"level\":\"0\",\"c_logo\":\"logo/c.png\"}");
        Declare.setCache(new File("/nonexistent-cache"));
        logIn("team02");
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MyGame.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyNameAndRefusedLoginsShowTheirMessages() {
        // An empty name is refused with a toast and never reaches the server.
        logIn("");
        assertEquals(toast(R.string.number_format_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());

        // flag -1 means the game has not begun.
        server.replies.put("Login", "{\"flag\":\"-1\"}");
        logIn("team02");
        TestServer.waitFor(() -> toast(R.string.gamedontbegin).equals(ShadowToast.getTextOfLatestToast()));

        // flag 0 is a rejected login; it must neither mark a saved login nor open another screen.
        server.replies.put("Login", "{\"flag\":\"0\"}");
        logIn("team02");
        TestServer.waitFor(() -> toast(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        // The preference is read with a default of true, so a false result means it was never set
        // to true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean(Declare.CACHE_ENABLED, true));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backTwiceClosesTheApp() {
        // The first back press only warns. The second finishes the activity and kills the process.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(toast(R.string.exit_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
