/*
 * Runs sync and the update check against a NoteServer on a free loopback port, pointing the app at
 * it through the noteio.server system property and putting the old value back after each test.
 * Helpers drive the real flow: sync picks the menu item, answers the sign-in screen it starts with
 * a result, then waits for a new toast, while idleUntil keeps running the main looper so work from
 * background threads can post its results. Tests cover upload and paged fetch, an empty server, a
 * cancelled sign-in, an unreachable server, a page with no notes, and the new-version offer.
 */
package ixrilix.ebuff.com.ixrilix;

import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.gridTexts;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.launch;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.press;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import ixrilix.ebuff.com.ixrilix.data.Note;
import ixrilix.ebuff.com.ixrilix.data.Res;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sync and update check against the server stand-in, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Read once per test instance so stopServer can put the property back as it was.
     */
    private final String setting = System.getProperty("noteio.server");
    private NoteServer server;

    private String serve(String version) throws IOException {
        // Port 0 lets the OS pick a free port; the server offers the given version and names the
        // package that the update offer points to.
        server = new NoteServer(0, version, "ixrilix.ebuff.com.ixrilix.newer");
        String address = "http://127.0.0.1:" + server.port() + "/noteio/";
        // The app reads the server address from this property.
        System.setProperty("noteio.server", address);
        return address;
    }

    @After
    public void stopServer() {
        // Null when the test did not call serve, as in the test that runs its own HttpServer.
        if (server != null) {
            server.stop();
        }
        System.setProperty("noteio.server", setting);
    }

    /** Runs the main looper until done holds, while background work posts to it; false after millis. */
    static boolean idleUntil(BooleanSupplier done, int millis) throws InterruptedException {
        // Sleeps 20 ms and then runs the main looper, at most millis / 20 times; 10000 ms gives up
        // to 500 rounds.
        for (int i = 0; i < millis / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met during the last round still counts.
        return done.getAsBoolean();
    }

    /** Menu Sync, then the sign-in screen answers with the given answer; returns the toast shown. */
    static String sync(NotesMainActivity main, Intent answer) throws InterruptedException {
        // Counting toasts first means the wait ends on a new toast, not on one shown before the
        // sync.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.sync);
        // Sync starts sign-in for a result; the test takes that intent and answers it itself.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // A null answer comes back as a result with no data, which the cancelled-sign-in test
        // uses.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, answer);
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent token(String token) {
        // The sign-in result carries the ID token under "idToken".
        return new Intent().putExtra("idToken", token);
    }

    @Test
    public void syncUploadsFetchesEveryPageAndUpdatesSharedTitles() throws Exception {
        // Version 4 raises no update offer, as the last test shows, so no dialog gets in the way.
        String address = serve("4");
        store("Local only", "mine");
        store("Both", "local words");
        // The same title on both sides, with different content, checks how a shared title is
        // handled.
        server.store("token-1", "Both", "server words");
        List<String> expected = new ArrayList<>(List.of("Both", "Local only"));
        // Twenty-five server notes, so the fetch has to go through more than one page.
        for (int i = 1; i <= 25; i++) {
            server.store("token-1", "Server " + i, "content " + i);
            expected.add("Server " + i);
        }
        // A note under another token must not reach this account's grid.
        server.store("someone else", "Not mine", "x");
        // Three-byte characters across the reply's 1024-byte reads.
        server.store("token-1", "Prices", "\u20ac".repeat(2000));
        expected.add("Prices");

        NotesMainActivity main = launch();
        assertEquals("Transferred", sync(main, token("token-1")));
        expected.sort(null);
        // The grid shows each title once: "Both" is not duplicated, and "Not mine" is absent.
        assertEquals(expected, gridTexts(main));
        for (Note note : new Res(main).getAllNotes()) {
            if (note.getTitle().equals("Server 1")) {
                assertEquals("content 1", note.getContent());
            } else if (note.getTitle().equals("Prices")) {
                assertEquals("\u20ac".repeat(2000), note.getContent());
            }
        }

        String held = new String(new URL(address + "fetchnotes.php?t=token-1&limit=99").openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(held, held.contains("\"title\":\"Local only\",\"content\":\"mine\""));
        // After sync the server holds the local note and the local content for the shared title
        // "Both".
        assertTrue(held, held.contains("\"title\":\"Both\",\"content\":\"local words\""));
    }

    @Test
    public void syncReportsAnEmptyServerACancelledSignInAndAnUnreachableServer() throws Exception {
        serve("4");
        NotesMainActivity main = launch();
        // A token the server has no notes for gives the empty-server toast.
        assertEquals("No Notes found in the server. Please use the NIP feature in Chrome Extension",
                sync(main, token("new-account")));
        // No result data is reported as a cancelled sign-in.
        assertEquals("Sign In Cancelled", sync(main, null));
        server.stop();
        // With the server stopped, the connection error has its own toast.
        assertEquals("Either no notes found or Error on Connecting", sync(main, token("new-account")));
    }

    @Test
    public void aPageWithSuccessButNoNotesEndsTheFetch() throws Exception {
        // A bare HttpServer with fixed replies: addnote completes, fetchnotes reports success with
        // an empty notes array, and report succeeds.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[][] replies = {{"addnote", "{\"completed\":\"1\"}"}, {"fetchnotes", "{\"success\":\"1\",\"notes\":[]}"},
                {"report", "{\"success\":1}"}};
        for (String[] reply : replies) {
            empty.createContext("/noteio/" + reply[0] + ".php", ex -> {
                // The reply's char length equals its byte length only because the replies are
                // ASCII.
                ex.sendResponseHeaders(200, reply[1].length());
                ex.getResponseBody().write(reply[1].getBytes(StandardCharsets.UTF_8));
                ex.close();
            });
        }
        empty.start();
        // stopServer still restores the property afterwards, since server stays null in this test.
        System.setProperty("noteio.server", "http://127.0.0.1:" + empty.getAddress().getPort() + "/noteio/");
        try {
            assertEquals("No Notes found in the server. Please use the NIP feature in Chrome Extension",
                    sync(launch(), token("new-account")));
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            empty.stop(0);
        }
    }

    @Test
    public void aNewerVersionOffersTheDownloadAndTheSameVersionDoesNot() throws Exception {
        serve("4");
        launch();
        // When the server's version is 4, no dialog appears within two seconds.
        assertFalse(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
        server.stop();

        serve("5");
        NotesMainActivity main = launch();
        // Drops the instructions intent so the store intent is the next one read.
        shadowOf(main).getNextStartedActivity();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A New Version Of NoteIO is available.", shadowOf(offer).getMessage());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        // The offer opens the store page for the package named when the server was built.
        assertEquals("market://details?id=ixrilix.ebuff.com.ixrilix.newer",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Leaving the screen before or after the offer arrives leaves no offer showing.
        Robolectric.buildActivity(NotesMainActivity.class).setup().pause().stop().destroy();
        // The latest dialog at this point is still the offer pressed above, so it is never null
        // here.
        assertFalse(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
    }
}
