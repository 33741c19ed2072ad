/*
 * Lists the newest 50 notifications from the application's notification provider and keeps a
 * pre-alarm offset index in an ini file on external storage. onCreateView builds the offset
 * labels, and then onActivityCreated calls Initialize. Initialize restores the saved index, fills
 * a SimpleCursorAdapter from a direct query and starts a loader whose cursor later replaces that
 * first one. Tapping a row looks up the device by the notification's uuid, puts its connection
 * details and a playback request into the activity result, and finishes the activity.
 * Long-pressing a row opens an options dialog that can delete the notification.
 */
package bridavex.swiftconnection.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

import bridavex.swiftconnection.R;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.push.PushMessage.PushNotificationWatchType;

public class NotificationHistoryFragment  extends Fragment implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>{
	public static final String TAG = "__NotificationHistory__";
	ListView 					mListView;
	SimpleCursorAdapter 		mAdapter;
	AlertDialog.Builder 		mPreAlarmDialog;
	/**
	 * Set by Initialize to the external storage root; saveIniFile refuses to write while it is
	 * still null.
	 */
	protected String			m_sSDPath   = null;
	/**
	 * Index into both m_sListBase and m_sList. It starts from the ini file, changes with the
	 * spinner, and selects the offset applied on row taps.
	 */
	protected int				m_nPreAlarmIndex = 0;
	/**
	 * Created on the first long-press and reused on later ones.
	 */
	NotificationOptionFragment mNotificationOptionDialog;
	
    /**
     * File name under m_sSDPath; the file's first line holds the offset index as decimal text.
     */
    public static final String ICATCH_NOTIF_CFG_INI = "iCatchNotifSetting.ini";
    /**
     * Written after the value by saveIniFile; loadIniFile needs it to find where the first line
     * ends.
     */
    public static final String ICATCH_strCLCF = "\r\n"; // line separator
    
	/**
	 * Offset choices as text; the entry at the chosen index is parsed and subtracted from a
	 * notification's datetime.
	 */
	public static String[] m_sListBase = new String[] {"0", "5", "10", "20", "30", "60"};
	String[] m_sList = null;
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	Initialize();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.page_notifhistory, container, false);
		
		// The labels are rebuilt on each view creation and keep the base order, so a spinner
		// position indexes either array; for example "5" becomes "5 " followed by the Second
		// string.
		m_sList = new String[m_sListBase.length];
		for(int i = 0; i < m_sListBase.length; i++)
			m_sList[i] = m_sListBase[i] + " " + getResources().getString(R.string.Second);
		
		View setting = v.findViewById(R.id.button_setting);
		if(setting != null)
		{
			setting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					initPreAlarmDialog();
				}
			});
		}
		return v;
	}
	
	/**
	 * Returns the text before the first CRLF, or null when the directory is null, the file is
	 * absent, or one of the caught exceptions occurs. A file with no CRLF makes indexOf return -1,
	 * and the substring then throws an IndexOutOfBoundsException, which ends in null.
	 */
	public static String loadIniFile(String sDirPath)
	{
		if(sDirPath == null)
			return null;
		
		StringBuffer sTmp = new StringBuffer(sDirPath);
		sTmp.append('/');
		sTmp.append(ICATCH_NOTIF_CFG_INI);
		
		File iniFile = new File(sTmp.toString());
		if(iniFile.exists() == false)
			return null;
		
		String sFileData = null;
		try {
			FileInputStream fin = new FileInputStream(iniFile.toString());
			// The buffer is sized in bytes from available(). For the ASCII digits and CRLF this
			// file holds, bytes and chars match, so "3\r\n" gives a 3-char buffer.
			CharBuffer charBuf = CharBuffer.allocate(fin.available());
			InputStreamReader inReader = new InputStreamReader(fin, "utf-8");
			if(charBuf != null)
				inReader.read(charBuf);
			// array() returns the whole backing array, which matches the read text when the reader
			// fills the buffer.
			String sContent = new String(charBuf.array());
			inReader.close();
			fin.close();
			
			//The first line is preAlarm value
			sFileData = sContent.substring(0, sContent.indexOf(ICATCH_strCLCF));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2)
		{
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e3) {
			e3.printStackTrace();
		} catch (IndexOutOfBoundsException e4) {
			e4.printStackTrace();
		}catch (IOException e5) {
			e5.printStackTrace();
		}
		
		return sFileData;
	}
	
	/**
	 * Overwrites the file with the value followed by CRLF and returns true only when every write
	 * and close succeeds. A null or empty value, or an unset path, returns false without touching
	 * the file.
	 */
	protected boolean saveIniFile(String sValue)
	{
		if(m_sSDPath == null || sValue == null || sValue.length() <= 0)
			return false;
		
		StringBuffer sbuf = new StringBuffer(m_sSDPath);
		sbuf.append('/').append(ICATCH_NOTIF_CFG_INI);
		
		System.out.println("saveIniFile("+sbuf.toString()+")");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(sbuf.toString());
			OutputStreamWriter oWriter = new OutputStreamWriter(fos, "utf-8");
			oWriter.write(sValue, 0, sValue.length());
			oWriter.write(ICATCH_strCLCF, 0, ICATCH_strCLCF.length());
			oWriter.flush();
			oWriter.close();
			fos.close();
			return true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2)
		{
			e2.printStackTrace();
		} catch (UnsupportedEncodingException e3) {
			e3.printStackTrace();
		} catch (SecurityException e4) {
			e4.printStackTrace();
		}catch (IOException e5) {
			e5.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * changeCursor closes the previous cursor: the first one is Initialize's own query, which no
	 * loader closes (one that the loader delivered is closed once only).
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.changeCursor(data);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor does not close the old cursor; a cursor delivered by the loader is closed by
		// the loader itself.
		mAdapter.swapCursor(null);
	}

	/**
	 * The same newest-50 query as Initialize's. Once it delivers, it replaces that initial cursor.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		BridaVexApplication  rdvr_app = (BridaVexApplication) this.getActivity().getApplication();

		Uri data = rdvr_app.getNotifURI();

		return new CursorLoader(getActivity(), data, null, null, null, "datetime DESC LIMIT 50");
	}

	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
		// The position is stored as decimal text: position 2 writes "2\r\n", which loadIniFile
		// later returns as "2".
		m_nPreAlarmIndex = position;
		this.saveIniFile(String.valueOf(position));
    }
	
	@Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
	
	/**
	 * A new dialog is built on each settings click, with the spinner preset to the current index.
	 * A selection is saved at once through onItemSelected.
	 */
	protected void initPreAlarmDialog()
	{
		/*Layout*/
		LinearLayout layout = new LinearLayout(getActivity());		
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		/*Title*/
		TextView title = new TextView(getActivity());		
		title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		title.setText(R.string.NotifPreAlarm);
		title.setGravity(Gravity.CENTER);
		layout.addView(title);
				
		/*Spinner*/

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, m_sList); 
		Spinner spinner = new Spinner(getActivity());
		spinner.setGravity(Gravity.CENTER);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		spinner.setAdapter(spinnerAdapter);
		spinner.setSelection(m_nPreAlarmIndex);
		spinner.setOnItemSelectedListener(this);

		layout.addView(spinner);
		
		/*Alert dialog*/
		mPreAlarmDialog = new AlertDialog.Builder(getActivity());
		
		// The OK button has no work to do, because the choice was already saved; pressing it only
		// dismisses the dialog.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		
		int okId = R.string.ok;
		mPreAlarmDialog.setNeutralButton(okId, onClickListener);
		mPreAlarmDialog.setView(layout);		
		mPreAlarmDialog.create().show();
	}
	
	/**
	 * The dialog is not cancelable, so its one button, which cancels it, is the only way to close
	 * it.
	 */
	private void AlertWithOneButton(String sMsg, String oneButText, Activity activity)
	{
		AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(activity);
		alertDialogbuilder.setMessage(sMsg)
			.setCancelable(false)
			.setPositiveButton(oneButText, new DialogInterface.OnClickListener()		
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogbuilder.create();
		alertDialog.show();
	}
	
    protected void Initialize()
    {
    	/*Restore pre alarm time setting*/
    	m_sSDPath = Environment.getExternalStorageDirectory().toString();
    	String preAlarmIdx = null;
    	// The index text comes from the first line of the ini file under the external storage
    	// root. Integer.parseInt is not guarded, so non-numeric text throws a
    	// NumberFormatException out of Initialize.
    	preAlarmIdx = loadIniFile(m_sSDPath);
    	if(preAlarmIdx != null)
    		m_nPreAlarmIndex = Integer.parseInt(preAlarmIdx);
    	/*-------------------------------*/

        String[] from =              new String[] {"alert", "host", "port"};
        int[] to = new int[] {R.id.text_dvrname, R.id.text_user, R.id.text_port};

        /*
        ** The adapter is created and set to the list view
        */
        try {
            // This direct query gives the list rows before the loader delivers. If it or the
            // loader setup throws, the exception is only printed, and mAdapter stays unset.
            final Cursor notifCursor = this.getActivity().getContentResolver().query(
                    ((BridaVexApplication)getActivity().getApplication()).getNotifURI(),
                    null, null, null, "datetime DESC LIMIT 50");

            mAdapter = new SimpleCursorAdapter
            (getActivity(), R.layout.listview_row_notifhistory, notifCursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);


            // Loader id 0; onCreateLoader repeats the same query, and onLoadFinished swaps its
            // cursor into the adapter.
            getLoaderManager().initLoader(0, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
        ** The events are handled
         */
        mListView = (ListView)getActivity().findViewById(R.id.notifList);
        // The list view is found through the activity, which works because onCreateView has
        // already attached this fragment's layout by the time onActivityCreated runs.
        mListView.setAdapter(mAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?>parent, View view, int position, long id)
            {
                // getItem returns the adapter's cursor moved to the tapped row, so its columns
                // belong to that notification.
                Cursor item = (Cursor)mAdapter.getItem(position);
                String uuid = item.getString(item.getColumnIndex("uuid"));
                Uri detailUri = ((BridaVexApplication) getActivity().getApplication()).getURIByUuid(uuid);

                Activity activity = (Activity)view.getContext();
                Cursor cursor = null;
                try
                {
                    // If no device matches the uuid, moveToFirst fails, and the first column read
                    // throws CursorIndexOutOfBoundsException. That case is reported through the
                    // DeviceNotExist alert.
                    cursor = activity.getContentResolver().query(detailUri, null, null, null, null);
                    Intent i = new Intent();
                    Bundle data = new Bundle();

                    cursor.moveToFirst();

                    //Set DVR item
                    data.putString("_id", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                    data.putString("name",    cursor.getString(cursor.getColumnIndex("name")));
                    data.putString("user",    cursor.getString(cursor.getColumnIndex("user")));
                    data.putString("host",    cursor.getString(cursor.getColumnIndex("host")));
                    data.putString("password",cursor.getString(cursor.getColumnIndex("password")));
                    data.putString("port",    cursor.getString(cursor.getColumnIndex("port")));

                    String method = cursor.getString(cursor.getColumnIndex("method"));
                    // A null or empty connection method falls back to the connectDVR string.
                    if(method == null || method.equals(""))
                        data.putString("method", getResources().getString(R.string.connectDVR));
                    else
                        data.putString("method", method);

                    //Request playback of the notified channel and time
                    data.putBoolean("NlCoud", true);

                    //Set new DateTime, moved back by the pre alarm time
                    long utc_boot = item.getLong(item.getColumnIndex("datetime"));
                    int calValue = Integer.parseInt(m_sListBase[m_nPreAlarmIndex]);
                    // The raw option value is subtracted: with a datetime of 1000 and index 2
                    // (option "10"), NDateTime becomes 990.
                    utc_boot = utc_boot - calValue;

                    data.putInt("NChannel", item.getInt(item.getColumnIndex("ch")));
                    data.putLong("NDateTime", utc_boot);

                    data.putInt("NType", PushNotificationWatchType.PLAYBACK.getType());

                    data.putInt("NId", 1);

                    //put the data to intent
                    i.putExtras(data);

                    // The bundle goes back to whoever started this activity as its result, and the
                    // activity then closes.
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
                catch(CursorIndexOutOfBoundsException e1)
                {
                    // Reached when the device lookup returned no row; the user sees a one-button
                    // alert and stays on the list.
                    String CLMsgTmp = NotificationHistoryFragment.this.getString(R.string.DeviceNotExist);
                    String strOKLabel = NotificationHistoryFragment.this.getString(R.string.ok);
                    AlertWithOneButton(CLMsgTmp, strOKLabel, activity);
                }
                catch(Exception e2){
                    e2.printStackTrace();
                }finally {
                    if(cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Cursor item = (Cursor)mAdapter.getItem(position);
				// The row's _id is the key that onNotificationDelete appends to the notification
				// URI when deleting.
				final int notification_id=item.getInt(item.getColumnIndex("_id"));

                final Uri uri = ((BridaVexApplication) getActivity().getApplication()).getNotifURI();
				// Only the first long-press builds the fragment and its listener; the captured URI
				// is the same notification URI on every press.
				if (mNotificationOptionDialog==null) {
					mNotificationOptionDialog = NotificationOptionFragment.newInstance(new NotificationOptionFragment.NotificationOptionListener() {
						@Override
						public void onNotificationDelete(int position, int notification_id) {
							Log.d(TAG, "[onNotificationDelete] pos= " + position + ", notification id= " + notification_id);
							Uri deluri = Uri.withAppendedPath(uri, Integer.toString(notification_id));
							int res = NotificationHistoryFragment.this.getActivity().getContentResolver().delete(deluri, null, null);
							Log.d(TAG,"[onNotificationDelete] res= "+res);
						}
					});
				}
				// Hands the row position and notification id to the options dialog, which calls
				// onNotificationDelete with them when the user deletes the notification.
				mNotificationOptionDialog.show(getFragmentManager(),position, notification_id);

                return true;
            }
        });
    }
}
