/*
 * Adapter that shows note texts in grid cells. The constructor walks the keys of items once,
 * numbering each id in iteration order into positions, and ct ends as the cell count. getView
 * looks up the id for a position and shows its text from items. getIdAtPos lets callers map a
 * tapped cell back to its note id. The order follows HashMap iteration, not creation time.
 */
package ixrilix.ebuff.com.ixrilix;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NoteGrid extends BaseAdapter {
	private Context cntxt;
	private HashMap<String, String> items;
	private Typeface tf;
	private HashMap<Integer, String> positions;
	private int ct = 0;


	public NoteGrid(Context cntxt, HashMap<String, String> items) {
		super();
		this.cntxt = cntxt;
		this.items = items;
		// The font is loaded once per adapter and shared by every cell.
		tf = Typeface.createFromAsset(cntxt.getAssets(), "fonts/ArialRegular.ttf");
		Set<String> ids = items.keySet();
		Iterator<String> it = ids.iterator();
		positions = new HashMap<Integer, String>();
		while (it.hasNext()) {
			String id = it.next();
			positions.put(ct, id);
			ct++;
		}
		Log.d("IxriLix",items.toString());
		Log.d("IxriLix",positions.toString());
	}

	public int getCount() {
		return ct;
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}
	public String getIdAtPos(int pos) {
		return positions.get(pos);
	}

	public View getView(int pos, View view, ViewGroup parent) {
		Log.d("IxriLix", "Drawing view at "+pos);
		LayoutInflater li1 = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View r = li1.inflate(R.layout.note, null);
		TextView t = r.findViewById(R.id.noteText);
		t.setTypeface(tf);
		String id = getIdAtPos(pos);
		// A position outside 0 to ct-1 has no id, so the cell keeps the layout's default text.
		if (id != null) {
			t.setText(items.get(id));
		}
		return r;
	}

}
