/*
 * Provides the note editor, and also lets text shared from another app be appended to an existing
 * note. onCreate picks the mode. An "editWith" extra loads that note with its title locked. An
 * ACTION_SEND text intent opens a type dialog, then createListDialog to pick a target note. Other
 * shared data is refused, and any other launch shows a blank editor. Shared text is HTML-encoded,
 * wrapped in a tag chosen by textType and appended to the chosen note. Typed notes are saved from
 * onBackPressed. Notes store "<br/>" for line breaks, which are turned back into newlines when a
 * note is loaded for editing.
 */
package ixrilix.ebuff.com.ixrilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ixrilix.ebuff.com.ixrilix.data.Note;
import ixrilix.ebuff.com.ixrilix.data.Res;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class AddNotes extends Activity {
	private EditText titleInput, contentInput;
	private Typeface tf;
	private String noteId;
	private Res res;
	private String rText;
	private String []opt;
	private String []latest;
	private int maxN=3;
	private HashMap<String, String> ids, titles;
	private boolean latestList=true;
	private AlertDialog chooseType;
	private int textType=2;
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.addnote);
		titleInput = findViewById(R.id.addNoteTitle);
		contentInput = findViewById(R.id.addNoteContent);

		// The typeface is loaded once, so the focus listener only switches the style between bold
		// and normal on the same font.
		tf = Typeface.createFromAsset(getAssets(), "fonts/ArialRegular.ttf");

		titleInput.setTypeface(tf);
		contentInput.setTypeface(tf);
		titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					titleInput.setTypeface(tf, Typeface.BOLD);
				} else {
					titleInput.setTypeface(tf, Typeface.NORMAL);
				}
			}

		});

		InputMethodManager imm = (InputMethodManager) AddNotes.this
		.getSystemService(Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED opens the soft keyboard right away, before the user taps a field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		Intent intt = getIntent();
		String rAction = intt.getAction();
		String rType = intt.getType();

		res = new Res(this);
		noteId = intt.getStringExtra("editWith");

		// The title is locked while editing because the save in onBackPressed passes the title,
		// not the id, to updateNote.
		if (noteId != null) {
			titleInput.setEnabled(false);
			titleInput.setBackgroundColor(Color.CYAN);
			Note n = res.getNoteById(noteId);
			titleInput.setText(n.getTitle());
			// The pattern matches both "<br>" and "<br/>", so either stored form becomes a
			// newline.
			contentInput.setText(n.getContent().replaceAll("<br/?>", "\n"));
		} else {
			if (rAction != null && rType != null) {

				// A text file shared as a stream has no text extra, and only the text extra is read.
				if (rAction.equals(Intent.ACTION_SEND) && rType.startsWith("text/") && intt.getStringExtra(Intent.EXTRA_TEXT) != null) {
					rText = intt.getStringExtra(Intent.EXTRA_TEXT);
					contentInput.setText(rText);
					if (rText.matches("^https?://[^\\s]*$")) {
						textType=3;
					}
					AlertDialog.Builder chooseTypeB = new AlertDialog.Builder(AddNotes.this);
					// The item indices 0 to 4 are the textType values read by the switch in
					// createListDialog.
					chooseTypeB.setSingleChoiceItems(new String[] {"Heading","Sub-Heading","Content","Link","Create New Note"}, textType, new OnClickListener() {
						public void onClick(DialogInterface dialog, int typ) {
							textType=typ;
						}
					}).setCancelable(false)
					.setTitle("Select Note Type")
					.setPositiveButton("Select", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Choosing "Create New Note" (4) skips the list, leaving the shared
							// text in the editor to be saved on back like any new note.
							if (textType<4)
								createListDialog();
							chooseType.hide();
						}
					})
					.setNegativeButton("Quit", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					});

					chooseType = chooseTypeB.create();
					chooseType.show();

				} else {
					Toast.makeText(this, "NoteIO dosen't support this type of data", Toast.LENGTH_SHORT).show();
					finish();
				}

			}
		}
	}
	/**
	 * Shows recent notes as append targets and returns without a dialog if there are none. The
	 * first call (latestList true) builds ids as a reverse map from title to id and sets maxN to
	 * the number of notes. Because of that, the "Other..." call lists up to every note and reuses
	 * the same titles and ids maps. A title shared by two notes maps to whichever id was iterated
	 * last.
	 */
	private void createListDialog() {
		latest = res.getTopNLatestIds(maxN);
		if (latest == null || latest.length < 1)
			return;
		opt = new String[latest.length];
		if (latestList) {
			ids = new HashMap<String, String>();
			titles = res.getAllNoteTitles();

			maxN = titles.keySet().size();
			Iterator<String> it1 = titles.keySet().iterator();
			while (it1.hasNext()) {
				String n = it1.next();
				// note ids are expected to be numeric
				Integer.parseInt(n);
				ids.put(titles.get(n), n);
			}
		}
		for(int i=0;i<latest.length;i++) {
			// opt holds titles in the order of latest, and a tapped position is turned back into
			// an id through ids.
			opt[i] = titles.get(latest[i]);
		}
		AlertDialog.Builder chooseItemsB = new AlertDialog.Builder(this)
		.setTitle("Add To Note")
		.setItems(opt, new OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// Encoding comes before wrapping so the added tags stay markup and the shared text
				// does not. For example, "a<b" is stored as "a&lt;b".
				rText = TextUtils.htmlEncode(rText);
				switch (textType) {
					case 0: {
						rText = "<h1>" + rText +"</h1>";
						break;
					}
					case 1: {
						rText = "<h3>" + rText +"</h3>";
						break;
					}
					case 2: {
						rText = "<p>" + rText +"</p>";
						break;
					}
					case 3: {
						rText = "<a href='" + rText +"'>" + rText +"</a>";
						break;
					}
					default: {}
						
				}
				Note selected = res.getNoteById(ids.get(opt[pos]));
				// Newlines become "<br/>" after wrapping; for example "a\nb" as Content becomes
				// "<p>a<br/>b</p>".
				rText = rText.replace("\n","<br/>");
				// The shared text goes after a line break at the end of the chosen note.
				String cntt = selected.getContent() + "<br/>" + rText;

				res.updateNote(selected.getTitle(), cntt);
				Toast.makeText(AddNotes.this, "Added", Toast.LENGTH_SHORT).show();
				res.close();
				finish();
			}
		});
		if (latestList)
			chooseItemsB.setNeutralButton("Other...", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d("IxriLix", "::");
					// With latestList off, the rebuilt dialog skips rebuilding the maps and the
					// "Other..." button, listing up to maxN notes, which is now the note count.
					latestList=false;
					try {
						createListDialog();
					} catch (Exception e) {
						Log.d("IxriLix", e.toString());
					}
				}
			});
		chooseItemsB.setNegativeButton("Quit", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		chooseItemsB.setPositiveButton("Add New", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog chooseItems = chooseItemsB.create();
		chooseItems.show();
	}


	@Override
	protected void onDestroy() {
		// Releases the Res opened in onCreate.
		res.close();
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
		Note n = new Note();
		// With an empty title nothing is saved; the back press is still handled by super.
		if (titleInput.getText().toString().length() != 0)  {
			String content = contentInput.getText().toString().replace("\n","<br/>");
			n.setTitle(titleInput.getText().toString());
			n.setContent(content);
			Res res = new Res(AddNotes.this);
			if (noteId == null) {
				Calendar dt = Calendar.getInstance();
				int d = dt.get(Calendar.DATE);
				int m = dt.get(Calendar.MONTH);
				// Calendar.MONTH counts from 0, so January becomes 1 in the day/month/year stamp.
				m++;
				int y = dt.get(Calendar.YEAR);
				// Only new notes get this right-aligned italic creation line, placed before the
				// content.
				String crtd = "<div style='text-align:right;font-style:italic;'>(Created: "+ d +"/"+ m +"/"+ y +")</div>";
				content = crtd+content;
				n.setContent(content);
				// When insertNote returns false the note is lost, and the activity still finishes.
				if (!res.insertNote(n)) {
					Toast.makeText(this, "Not saved: a note with this title already exists", Toast.LENGTH_LONG).show();
				}
			} else {
				res.updateNote(n.getTitle(), content);
			}
			res.close();
			finish();
		} 
	}
}
