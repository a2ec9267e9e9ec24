/*
 * Launches the start screen under Robolectric and checks where it sends the user. With no saved
 * login it goes to Login. With a saved login in the default shared preferences it restores the
 * session into Declare, downloads the saved logo from a TestServer and then opens MyGame.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.example.ekai.pilot.include.Declare;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    @Test
    public void newUserGoesToLogin() {
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Index also points Declare's cache at the app's cache directory.
        assertEquals(index.getCacheDir(), Declare.getCache());
    }

    @Test
    public void savedLoginIsRestoredWithItsLogoAndGoesToMyGame() throws Exception {
        TestServer server = new TestServer();
        server.files.put("logo/c.png", Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
        Declare.setServer_url("");
        Declare.setC_logo(null);
        // CACHE_ENABLED set to true marks a saved login; the other keys hold the session and the
        // logo path to restore.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Declare.CACHE_ENABLED, true)
                .putString(Declare.USER_NAME, "team01")
                .putString(Declare.SESSION_ID, "s-42")
                .putString(Declare.TEAM_PX, "3")
                .putString(Declare.IG_NAME, "Blue")
                .putString(Declare.LEVEL, "1")
                .putString(Declare.LOGO_URL, "logo/c.png")
                .commit();
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        // The next screen is started asynchronously, so the test polls for it before stopping the
        // server.
        TestServer.waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);
        server.stop();
        assertNotNull(Declare.getC_logo());
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MyGame.class.getName(), next.getComponent().getClassName());
        assertEquals("team01", Declare.getUser_name());
        assertEquals("s-42", Declare.getSession_id());
        assertEquals("3", Declare.getTeam_px());
        // The saved IG_NAME comes back as the crowd name.
        assertEquals("Blue", Declare.getCrowd());
        assertEquals("1", Declare.getLevel());
    }
}
