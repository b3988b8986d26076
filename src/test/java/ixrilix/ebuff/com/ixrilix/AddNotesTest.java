/*
 * Drives the note editor under Robolectric: creating a note from the main screen's add button,
 * saving on back, refusing a blank or taken title, editing an existing note, and receiving text
 * that another app shares. The helpers below open the editor with a chosen intent and find its
 * fields, while store, press and gridTexts come from NotesMainActivityTest. Results are read back
 * through a Res on the same application, so what the editor saved is checked in the notes table
 * rather than in its views. The share tests walk a chain of dialogs, a type dialog and then a note
 * list, and use press so each click handler has run before the next dialog is read.
 */
package ixrilix.ebuff.com.ixrilix;

import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.gridTexts;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.press;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import ixrilix.ebuff.com.ixrilix.data.Res;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The checks that the table starts empty rely on Robolectric giving every test its own application
 * and files.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNotesTest {
    /**
     * Built on the test application, so it reads the same notes table that the activities write
     * to.
     */
    private final Res res = new Res(RuntimeEnvironment.getApplication());

    private static AddNotes open(Intent intent) {
        // setup() runs create, start and resume, so the editor has already handled its intent,
        // including opening any share dialogs, when it is returned.
        return Robolectric.buildActivity(AddNotes.class, intent).setup().get();
    }

    private static AddNotes receive(String type, String text) {
        // Imitates another app's share: an ACTION_SEND intent with a MIME type and the text in
        // EXTRA_TEXT.
        return open(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text));
    }

    /**
     * findViewById is generic, so the result needs no cast to EditText.
     */
    private static EditText field(AddNotes editor, int id) {
        return editor.findViewById(id);
    }

    @Test
    public void addButtonOpensTheEditorAndBackSavesTheNote() {
        ActivityController<NotesMainActivity> main = Robolectric.buildActivity(NotesMainActivity.class).setup();
        // A first launch also starts the instructions screen; taking that intent here means the
        // next one read is the editor's.
        shadowOf(main.get()).getNextStartedActivity();
        main.get().findViewById(R.id.fab).performClick();
        // The editor is built from the exact intent the add button started.
        AddNotes editor = open(shadowOf(main.get()).getNextStartedActivity());
        field(editor, R.id.addNoteTitle).setText("Groceries");
        field(editor, R.id.addNoteContent).setText("milk\neggs");
        // Going back is what saves; there is no save button in this flow.
        editor.onBackPressed();

        // Pausing and resuming makes the main screen reload its grid from the table, so the new
        // title shows up.
        main.pause().resume();
        assertEquals(Collections.singletonList("Groceries"), gridTexts(main.get()));
        Calendar today = Calendar.getInstance();
        // The saved content starts with a right-aligned creation line built from today's day,
        // month and year; Calendar.MONTH counts from 0, so March is 2 and the +1 prints 3. After
        // it, the typed newline has become <br/>.
        assertEquals("<div style='text-align:right;font-style:italic;'>(Created: " + today.get(Calendar.DATE) + "/"
                        + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR) + ")</div>milk<br/>eggs",
                res.getLatest().getContent());
    }

    @Test
    public void emptyOrTakenTitleSavesNothing() {
        // A plain intent with no extras opens an empty editor; with only content typed, back
        // closes the editor and stores nothing.
        AddNotes editor = open(new Intent());
        field(editor, R.id.addNoteContent).setText("no title");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertTrue(res.getAllNotes().isEmpty());

        // With "Taken" already stored, saving the same title shows a toast and leaves the first
        // note's content unchanged.
        store("Taken", "first");
        AddNotes again = open(new Intent());
        field(again, R.id.addNoteTitle).setText("Taken");
        field(again, R.id.addNoteContent).setText("second");
        again.onBackPressed();
        assertEquals("Not saved: a note with this title already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("first", res.getLatest().getContent());
    }

    @Test
    public void editingLocksTheTitleAndStoresNewContentUnderIt() {
        // The stored content mixes the <br/> and <br> forms so the test covers both turning into
        // newlines in the editor.
        store("Todo", "one<br/>two<br>three");
        // With a single note stored, the first of the top one latest ids is that note's id.
        String id = res.getTopNLatestIds(1)[0];
        // Passing the id under "editWith" opens the editor in edit mode.
        AddNotes editor = open(new Intent().putExtra("editWith", id));
        assertFalse(field(editor, R.id.addNoteTitle).isEnabled());
        assertEquals("Todo", field(editor, R.id.addNoteTitle).getText().toString());
        assertEquals("one\ntwo\nthree", field(editor, R.id.addNoteContent).getText().toString());

        field(editor, R.id.addNoteContent).setText("one\ntwo\nfour");
        editor.onBackPressed();
        // On save, every newline is written as <br/>, so the old <br> comes back as <br/>, and the
        // note keeps its id rather than gaining a second row.
        assertEquals("one<br/>two<br/>four", res.getNoteById(id).getContent());
        assertEquals(1, res.getAllNotes().size());
    }

    @Test
    public void sharedLinkIsAppendedToAChosenRecentNote() {
        // Stored in order A to D, so D is the newest note.
        for (String title : new String[]{"A", "B", "C", "D"}) {
            store(title, title.toLowerCase());
        }
        AddNotes editor = receive("text/plain", "https://example.com/?a=1&b=2");
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        // The type dialog opens with an item already checked that depends on the shared text:
        // position 3 for this link, and position 2 for the plain text in the next test.
        assertEquals(3, type.getListView().getCheckedItemPosition());
        press(type, AlertDialog.BUTTON_POSITIVE);

        AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
        // The recent-notes dialog lists the three newest titles, newest first, so with four notes
        // A is left out.
        assertArrayEquals(new CharSequence[]{"D", "C", "B"}, shadowOf(recent).getItems());
        shadowOf(recent).clickOnItem(0);
        // The & in the link is escaped to &amp; in both the href and the visible text.
        String link = "https://example.com/?a=1&amp;b=2";
        // The link is appended after the note's existing content, separated by <br/>, and once it
        // is added the editor finishes.
        assertEquals("d<br/><a href='" + link + "'>" + link + "</a>", res.getLatest().getContent());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void otherListsEveryNoteAndPlainTextBecomesAParagraph() {
        for (String title : new String[]{"A", "B", "C", "D"}) {
            store(title, title.toLowerCase());
        }
        // The text holds a < and a newline, so escaping and line breaks are both checked.
        receive("text/plain", "a<b\nc");
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, type.getListView().getCheckedItemPosition());
        press(type, AlertDialog.BUTTON_POSITIVE);
        // The neutral button on the recent-notes dialog opens a dialog listing every note.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(all).getItems();
        assertEquals(4, items.length);
        // The position is looked up by title because the test does not fix the order of the items
        // in that list.
        shadowOf(all).clickOnItem(Arrays.asList(items).indexOf("A"));
        // Of the four newest ids, index 3 is the oldest one, note A's.
        assertEquals("a<br/><p>a&lt;b<br/>c</p>", res.getNoteById(res.getTopNLatestIds(4)[3]).getContent());
    }

    @Test
    public void createNewNoteKeepsTheTextAndQuitCloses() {
        store("A", "a");
        AddNotes editor = receive("text/plain", "keep me");
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 4 in the type dialog and confirming opens no further dialog; the shared
        // text goes into the content field and the editor stays open for a new note.
        shadowOf(type).clickOnItem(4);
        press(type, AlertDialog.BUTTON_POSITIVE);
        assertSame(type, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("keep me", field(editor, R.id.addNoteContent).getText().toString());
        assertFalse(editor.isFinishing());

        AddNotes quitting = receive("text/plain", "drop me");
        // The negative button quits: the editor finishes and no stored note changes.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(quitting.isFinishing());
        assertEquals("a", res.getLatest().getContent());
    }

    @Test
    public void nonTextShareAndTextFileWithoutTextAreRefused() {
        // Two refused shares: a non-text MIME type, and a text/plain share that carries only a
        // stream URI and no EXTRA_TEXT.
        for (Intent share : new Intent[]{new Intent(Intent.ACTION_SEND).setType("image/png"), new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/note.txt"))}) {
            AddNotes editor = open(share);
            assertEquals("NoteIO dosen't support this type of data", ShadowToast.getTextOfLatestToast());
            assertTrue(editor.isFinishing());
        }
    }
}
