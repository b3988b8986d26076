/*
 * Tests the main screen and holds helpers that the other test classes share: launch builds the
 * screen, store inserts a note straight through Res without the UI, gridTexts reads the titles the
 * grid's adapter produces, and press clicks a dialog button and runs the main looper. The tests
 * cover the empty grid's background, the toolbar and titles, the instructions on the first start
 * only, the long-press menu that deletes or appends, and the rate-us intent with its browser
 * fallback.
 */
package ixrilix.ebuff.com.ixrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import ixrilix.ebuff.com.ixrilix.data.Note;
import ixrilix.ebuff.com.ixrilix.data.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesMainActivityTest {

    /**
     * Returns an activity that has been created, started and resumed, so its grid is filled and
     * any startup intents have already been recorded.
     */
    static NotesMainActivity launch() {
        return Robolectric.buildActivity(NotesMainActivity.class).setup().get();
    }

    /**
     * The note gets only a title and content; its id is left for the table to assign. Each call
     * makes its own Res on the application.
     */
    public static void store(String title, String content) {
        Note note = new Note(title);
        note.setContent(content);
        new Res(RuntimeEnvironment.getApplication()).insertNote(note);
    }

    /** The texts that the grid's adapter shows, sorted, since the grid keeps HashMap order. */
    static List<String> gridTexts(NotesMainActivity main) {
        GridView grid = main.findViewById(R.id.gridView2);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build every cell fresh, so the texts
            // come from the adapter itself and not from laid-out children.
            texts.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
        }
        Collections.sort(texts);
        return texts;
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(NotesMainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridView2);
        // The listener is called directly with a null view and id 0, so only the position means
        // anything.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
    }

    @Test
    public void startShowsToolbarAddButtonAndNoteTitles() {
        NotesMainActivity empty = launch();
        GridView grid = empty.findViewById(R.id.gridView2);
        // An empty grid shows the defbk drawable as its background, while a grid with notes has
        // none.
        assertEquals(R.drawable.defbk, shadowOf(grid.getBackground()).getCreatedFromResId());

        store("Alpha", "a");
        store("Beta", "b");
        NotesMainActivity main = launch();
        assertEquals("NoteIO", main.getSupportActionBar().getTitle());
        assertTrue(main.findViewById(R.id.fab).isShown());
        // Compared after sorting, since gridTexts sorts.
        assertEquals(Arrays.asList("Alpha", "Beta"), gridTexts(main));
        assertNull(((GridView) main.findViewById(R.id.gridView2)).getBackground());
    }

    @Test
    public void instructionsOpenOnTheFirstStartOnly() {
        NotesMainActivity first = launch();
        // On a first start the main screen opens the instructions.
        assertEquals(ShowInstructions.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // A second launch in the same test starts nothing, so the first launch must have recorded
        // that the instructions were shown.
        NotesMainActivity second = launch();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheNoteFromTheGrid() {
        store("Old", "gone soon");
        NotesMainActivity main = launch();
        longPress(main, 0);
        // Item 0 of the long-press menu is delete; it asks for confirmation, naming the note's
        // title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete \"Old\"?", shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), gridTexts(main));
        assertTrue(new Res(main).getAllNotes().isEmpty());
    }

    @Test
    public void optionsAppendHeadingSubHeadingContentAndLink() {
        store("Plan", "start");
        NotesMainActivity main = launch();
        String[] typed = {"Big", "Small", "line one\nline two", "https://example.com"};
        // Menu items 1 to 4 each open an input dialog whose view is an EditText; confirming
        // appends the typed text to the note.
        for (int option = 1; option <= 4; option++) {
            longPress(main, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(input).getView()).setText(typed[option - 1]);
            press(input, AlertDialog.BUTTON_POSITIVE);
        }
        // The append formats, in order: heading in h1, sub-heading in h3, content in a paragraph
        // with newlines as <br/>, and a link after <br/> as an anchor whose text is the URL.
        assertEquals("start<h1>Big</h1><h3>Small</h3><p>line one<br/>line two</p>"
                        + "<br/><a href='https://example.com'>https://example.com</a>",
                new Res(main).getLatest().getContent());
    }

    @Test
    public void rateUsOpensTheStoreAppOrElseTheStorePage() {
        NotesMainActivity main = launch();
        // Drops the instructions intent from the first start so the rate-us intent is the next one
        // read.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.rateUs);
        // By default Robolectric does not check whether a started intent resolves, so the
        // store-app URI is recorded as started.
        assertEquals("market://details?id=ixrilix.ebuff.com.ixrilix",
                shadowOf(main).getNextStartedActivity().getDataString());

        // With no store app, only a browser takes the https page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser.app", "browser.app.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        // The fake browser handles only VIEW intents with an https scheme, so only the fallback
        // page resolves.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(main).clickMenuItem(R.id.rateUs);
        assertEquals("https://play.google.com/store/apps/details?id=ixrilix.ebuff.com.ixrilix",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
