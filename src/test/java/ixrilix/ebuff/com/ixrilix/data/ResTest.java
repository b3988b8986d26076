/*
 * Checks Res against a Robolectric database: insert, list, latest, top ids, update and delete,
 * plus how it behaves on an empty table, unknown ids and a duplicate title. Notes are added
 * through the shared store helper, and titles() reads back the order that getAllNotes returns.
 */
package ixrilix.ebuff.com.ixrilix.data;

import static org.junit.Assert.assertArrayEquals;
import static ixrilix.ebuff.com.ixrilix.NotesMainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {
    private final Res res = new Res(RuntimeEnvironment.getApplication());

    /**
     * Keeps the order of getAllNotes, which the tests expect to be newest first.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Note note : res.getAllNotes()) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void storesListsUpdatesAndDeletesNotes() {
        // Ids are given out in insertion order, so one, two and three get "1", "2" and "3".
        store("one", "1");
        store("two", null);
        store("three", "3");
        assertEquals(List.of("three", "two", "one"), titles());
        // A null content is read back as an empty string.
        assertEquals("", res.getNoteById("2").getContent());
        assertEquals("three", res.getLatest().getTitle());
        assertArrayEquals(new String[]{"3", "2"}, res.getTopNLatestIds(2));
        // getAllNoteTitles maps each id to its title.
        assertEquals("one", res.getAllNoteTitles().get("1"));

        // updateNote finds the note by its title and replaces its content.
        res.updateNote("one", "uno");
        assertEquals("uno", res.getNoteById("1").getContent());
        // Both deletes return true when they remove a row.
        assertTrue(res.deleteNoteWithTitle("two"));
        assertTrue(res.deleteNoteWithId("3"));
        assertEquals(List.of("one"), titles());
    }

    @Test
    public void emptyTableUnknownRowsAndDuplicateTitles() {
        // An empty table gives null rather than an empty array or note.
        assertNull(res.getLatest());
        assertNull(res.getTopNLatestIds(3));
        assertNull(res.getNoteById(null));
        assertFalse(res.deleteNoteWithTitle("none"));
        assertFalse(res.deleteNoteWithId(null));

        store("same", "first");
        // A second insert with the same title is ignored, so the first note and its content stay.
        store("same", "second");
        assertEquals(1, res.getAllNotes().size());
        assertEquals("first", res.getLatest().getContent());
        // An id with no row gives null.
        assertNull(res.getNoteById("99"));
    }
}
