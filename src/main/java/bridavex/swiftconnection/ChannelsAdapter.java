package bridavex.swiftconnection;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * List of rows with a check box each: row 0 is "all", row k stands for channel (or type) k-1.
 * Every row starts checked. Tapping "all" checks or clears every row.
 */
public class ChannelsAdapter extends SimpleAdapter {
	private final boolean[] mChecked;

	public ChannelsAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mChecked = new boolean[data.size()];
		java.util.Arrays.fill(mChecked, true);
	}

	@Override
	public android.view.View getView(final int position, android.view.View convertView, ViewGroup parent) {
		android.view.View row = super.getView(position, convertView, parent);
		((CheckBox) row.findViewById(R.id.backup_channels_check)).setChecked(mChecked[position]);
		row.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				toggle(position);
			}
		});
		return row;
	}

	private void toggle(int position) {
		boolean check = !mChecked[position];
		if (position == 0) {
			java.util.Arrays.fill(mChecked, check);
		} else {
			mChecked[position] = check;
			mChecked[0] = getChannelsChecked() == fullMask();
		}
		notifyDataSetChanged();
	}

	private int fullMask() {
		return (mChecked.length - 1 >= 32) ? -1 : (1 << (mChecked.length - 1)) - 1;
	}

	/**
	 * Checked rows as a bit set: bit n for row n+1 (channel n).
	 */
	public int getChannelsChecked() {
		int bits = 0;
		for (int i = 1; i < mChecked.length; i++) {
			if (mChecked[i])
				bits |= 1 << (i - 1);
		}
		return bits;
	}

	public void setChannelsChecked(int bits) {
		for (int i = 1; i < mChecked.length; i++)
			mChecked[i] = (bits & (1 << (i - 1))) != 0;
		if (mChecked.length > 0)
			mChecked[0] = (bits & fullMask()) == fullMask();
		notifyDataSetChanged();
	}

	/**
	 * The checked state of every row, "all" included.
	 */
	public boolean[] getChannelsCheckedArray() {
		return mChecked.clone();
	}
}
