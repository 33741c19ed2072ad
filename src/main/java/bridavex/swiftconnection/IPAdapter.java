/*
 * Renders IP entries as list rows and tracks one selected row. Each row shows its name, port and a
 * DVR/NVR or IP Camera label. Clicking a row marks its ID checked in mState and unchecks the
 * previous selection. It also redraws the list and stores that row's name, port and type, which
 * callers read back through the three getters. Row maps must hold ID and PORT as Integer and NAME
 * and TYPE as String, or the casts in getView throw.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPAdapter extends SimpleAdapter {
	public static final String ID = "ipId";
	public static final String NAME = "ipName";
	public static final String PORT = "ipPort";
	public static final String TYPE = "ipType";

	/**
	 * Maps a row key to whether its checkbox shows checked; getView reads it by the row's ID,
	 * clear() empties it and addItem adds an unchecked entry.
	 */
	HashMap<Integer, Boolean> mState;
	private List<? extends Map<String, ?>> mList;
	private Context mContext;
	
	/**
	 * Selection state before any click: empty name, port 80, empty type, and -1 meaning no row is
	 * selected yet.
	 */
	private String m_sSelection = "";
	private int m_nSelectionPort = 80;
	private String m_sType = "";
	private int m_nSelection = -1;
	
	public IPAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);

		mState = new HashMap<Integer, Boolean>();
		
		mList = data;
		mContext = context;
		// Every row starts unchecked, keyed by list index rather than by the ID field.
		for (int i=0;i<mList.size();i++)
		{
			mState.put(i, false);
		}
		
		notifyDataSetChanged();
	}
	
	void clear() {
		mState.clear();
	}
	
	void addItem(int id) {
		mState.put(id, false);
	}
	
	/**
	 * Linear scan over every row comparing ipStr with each row's NAME; returns true on the first
	 * match, so ipStr must not be null.
	 */
	boolean isDuplicates(String ipStr) {
		int count = getCount();
		for (int i=0; i<count; ++i) {
			HashMap<String, Object> item = (HashMap<String, Object>)this.getItem(i);
			if (ipStr.equals((String)item.get(NAME))) {
				return true;
			}
		}
		return false;
	}
	
	public String getIPSelection() {
		return m_sSelection;
	}
	
	public int getPortSelection() {
		return m_nSelectionPort;
	}
	
	public String getTypeSelection() {
		return m_sType;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused as is; only a null view is inflated from the row layout.
        if(view == null)
        	view = vi.inflate(R.layout.listview_row_ip,null);
		
		HashMap<String, Object> item = (HashMap<String, Object>)this.getItem(position);
		final int id = (Integer)item.get(ID);
		
		TextView ipName = (TextView)view.findViewById(R.id.ip_name);
		// Only the exact type "DVR" gets the DVR/NVR suffix; any other value falls to IP Camera,
		// e.g. name "cam", port 8000, type "NVR" shows "cam:8000 IP Camera".
		if (item.get(TYPE).toString() != null && item.get(TYPE).toString().equals("DVR"))
			ipName.setText(item.get(NAME).toString() + ":" + item.get(PORT).toString() + " DVR/NVR");
		else
			ipName.setText(item.get(NAME).toString() + ":" + item.get(PORT).toString() + " IP Camera");
		
		CheckBox cb = (CheckBox)view.findViewById(R.id.ip_checked);
		// The checkbox cannot be clicked itself, so the row's own click listener is the only way
		// to change the checked state.
		if (cb != null)
			cb.setClickable(false);
		
		// The stored state is applied only when mState has more entries than id; otherwise the
		// checkbox keeps whatever state the recycled view had.
		if (cb != null && mState.size() > id) {
			cb.setChecked(mState.get(id));
		}
		
		// Selecting a row checks it and unchecks the previous selection
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = (Integer)mList.get(position).get(ID);
				// The clicked ID is set first, and the previous one is cleared only when it
				// differs, so clicking the selected row again leaves it checked. Example: select
				// ID 2, then ID 5, giving mState 5 true, 2 false, m_nSelection 5.
				mState.put(id, true);
				if (-1 != m_nSelection && m_nSelection != id)
					mState.put(m_nSelection, false);
				notifyDataSetChanged();
				
				m_nSelection = id;
				// PORT is unboxed from Integer, so a row whose port is stored as another type
				// throws ClassCastException here.
				m_sSelection = ((String)mList.get(position).get(NAME));
				m_nSelectionPort = ((Integer)mList.get(position).get(PORT));
				m_sType = ((String)mList.get(position).get(TYPE));
			}
		});
		
		return view;
	}	
}
