/*
 * Opens the note viewer the way the main screen does, by tapping a stored note in the grid, and
 * checks what it shows and does: the note's HTML in a WebView under the note's title, only http
 * links handed on through ACTION_VIEW, closing when the id is missing or unknown, and a share
 * intent filled in once the page has loaded. The share intent is read through reflection from the
 * support library's chooser model, where ShareActionProvider keeps it.
 */
package ixrilix.ebuff.com.ixrilix;

import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.launch;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ShareActionProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewNoteTest {

    /** Stores a note and opens it the way the main screen does, by tapping it in the grid. */
    private static ViewNote openFromGrid(String title, String content) {
        store(title, content);
        NotesMainActivity main = launch();
        // Drops the instructions intent so the next started intent is the viewer's.
        shadowOf(main).getNextStartedActivity();
        GridView grid = main.findViewById(R.id.gridView2);
        // Tapping position 0 opens the only stored note.
        grid.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(ViewNote.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void tappingANoteShowsItsHtmlUnderItsTitle() {
        ViewNote screen = openFromGrid("Recipe", "<b>Bake</b> it 100% #1");
        assertEquals("Recipe", screen.getTitle());
        WebView web = screen.findViewById(R.id.view_note);
        // The content is wrapped in html and body tags and passed on unencoded, so the % and #
        // reach the WebView as written.
        assertEquals("<html><body><b>Bake</b> it 100% #1</body></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void onlyHttpLinksLeaveThroughActionView() {
        ViewNote screen = openFromGrid("Links", "<a href='https://example.com'>x</a>");
        WebView web = screen.findViewById(R.id.view_note);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the app takes the link itself and starts an ACTION_VIEW intent for
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com"));
        Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com", out.getDataString());
        // about:blank is not taken over, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
    }

    @Test
    public void missingOrUnknownIdClosesTheScreen() {
        // With no id extra the screen finishes at once; an id with no matching row, such as "42",
        // does the same.
        assertTrue(Robolectric.buildActivity(ViewNote.class).setup().get().isFinishing());
        Intent unknown = new Intent().putExtra("id", "42");
        assertTrue(Robolectric.buildActivity(ViewNote.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void shareItemGetsTheTitleAndPlainTextOnceThePageHasLoaded() throws Exception {
        ViewNote screen = openFromGrid("Hello", "<h1>Hi</h1><p>there</p>");
        WebView web = screen.findViewById(R.id.view_note);
        // The WebView reports the finished page to its client.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // Runs what onPageFinished posted, which fills in the share intent.
        shadowOf(Looper.getMainLooper()).idle();

        // ShareActionProvider keeps its intent in the support library's package-private chooser model.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class);
        java.lang.reflect.Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // get is static, hence the null receiver; the default history file name selects the model
        // the share item uses.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, screen, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the title and the note as plain text, with the HTML tags stripped.
        assertTrue(text, text.startsWith("Note Created with NoteIO:\nTitle:Hello\nContent:Hi"));
        assertTrue(text, text.contains("there") && !text.contains("<"));
    }
}
