/*
 * Fragment listing saved DVR entries from the application's content URI, highest _id first, with
 * each row bound through MySimpleCursorAdapter. A tap returns the chosen entry's connection fields
 * to the host activity as RESULT_OK and finishes it. A long press opens DVRInformationActivity in
 * mode 3 for that entry, and the new button opens it in mode 1. Result codes 1 to 4 reload the
 * list. The settings button stays hidden while AppUtility's first-connection flag is true.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import bridavex.swiftconnection.diglogs.SettingsDialog;
import bridavex.swiftconnection.drive.DriveActivity;

public class LoginPage extends Fragment
{
    public static final String TAG = "__LoginPage__";
    
	ListView	mListView;
	MySimpleCursorAdapter mAdapter;
	
	SettingsDialog mSettingsDialog;
	android.view.View mSettingView;
    
	/**
	 * Static, so it is shared across instances. It is set false once an entry is chosen.
	 */
	public static boolean m_bfirst = true;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Runs here, after onCreateView, because Initialize finds the list through
    	// getActivity().findViewById, which needs this fragment's view already in the activity.
    	Initialize();
    }
    
	@Override
    public void onResume()
	{
        super.onResume();
        
        // Rechecked on every resume, so the settings button appears once the first-connection flag
        // has been saved as false.
        if(getActivity() != null && mSettingView != null)
		{
			boolean bShow = AppUtility.getBooleanForFirstConnection(getActivity());
			mSettingView.setVisibility(bShow ? android.view.View.GONE : android.view.View.VISIBLE);
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	Log.d(TAG, "[onActivityResult]");
    	
    	// Only resultCode is checked, not requestCode, and any of 1 to 4 triggers a requery.
    	// changeCursor closes the previous cursor.
    	if(resultCode == 1 || 
    	   resultCode == 2 || 
    	   resultCode == 3 || 
    	   resultCode == 4)
    	{
        	mAdapter.changeCursor(getActivity().getContentResolver().query(
    				((BridaVexApplication) getActivity().getApplication()).getURI(), 
    				null, null, null, "_id DESC"));
    	}
    }
    
	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		android.view.View rootView = inflater.inflate(R.layout.page_login, container, false);
		
		// A missing resource ends this block early. If R.bool.enableGoogleDrive is absent, the
		// drive listener and settings button are never set up, but the root view is still
		// returned.
		try 
		{			
			// new DVR
			rootView.findViewById(R.id.button_new).setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(android.view.View v) 
				{
					Intent intent = new Intent();
					intent.setClass(getActivity(), DVRInformationActivity.class);
					Bundle bd = new Bundle();
			    	// Mode 1 with request code 1 opens the information screen for a new entry. The
			    	// long press uses mode 3 and request code 3.
			    	bd.putInt("mode", 1);
			    	intent.putExtras(bd);
			    	startActivityForResult(intent, 1);
				}
			});
			
			// google drive DVR
			android.view.View gdriveView = rootView.findViewById(R.id.button_gdrive);
			gdriveView.setVisibility(getResources().getBoolean(R.bool.enableGoogleDrive) ? android.view.View.VISIBLE : android.view.View.GONE);
			gdriveView.setOnClickListener(new android.view.View.OnClickListener() 
			{

				@Override
				public void onClick(android.view.View v)
				{
					Intent i = new Intent(LoginPage.this.getActivity(), DriveActivity.class);
					// Request code 4. A result code from 1 to 4 from this screen reloads the list
					// in onActivityResult.
					startActivityForResult(i, 4);
				}
			});
			
			// setting button
			mSettingsDialog = new SettingsDialog(getActivity(), R.layout.dialog_settings);
			mSettingView = rootView.findViewById(R.id.button_setting);
			
			if(mSettingView != null)
			{
				boolean bShow = AppUtility.getBooleanForFirstConnection(getActivity());
				mSettingView.setVisibility(bShow ? android.view.View.GONE : android.view.View.VISIBLE);
				
				mSettingView.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(android.view.View v) 
					{		
						mSettingsDialog.show();
					}
				});
				
			}

		} catch (Resources.NotFoundException ex) {
			Log.w(TAG, "[ERROR] not found resource id: R.bool.enableGooleDrive"
					+"\n"+ex.getMessage());
		}

		return rootView;
	}
	
	protected void Initialize()
	{		
        // from and to pair by position. The channel column goes to an ImageView, so its value
        // reaches setViewImage instead of being shown as text.
        String from[] = new String[]{"name",	"user",		"host",		"port", 	"version", "channel"};
        int to[]      = new int[]{R.id.text_dvrname, R.id.text_user,	R.id.text_host, R.id.text_port, R.id.text_version, R.id.icon_channel};
		
		Cursor cursor = getActivity().getContentResolver().query(
				((BridaVexApplication) getActivity().getApplication()).getURI(), 
				null, null, null, "_id DESC");

		mAdapter = new  MySimpleCursorAdapter(getActivity(), R.layout.listview_row_login_dvr, cursor, from, to, 0);
		mListView = (ListView) getActivity().findViewById(R.id.dvrList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) 
			{
		    	// The list position indexes the adapter's cursor directly, because the list shows
		    	// that cursor's rows in order.
		    	Cursor cursor = mAdapter.getCursor();	        	
		    	cursor.moveToPosition(position);
				
		    	int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));		
		    	
				Activity activity = (Activity) view.getContext();
	            Intent intent = new Intent();
	     	   	Bundle bd = new Bundle();
	            bd.putString("_id", Integer.toString(_id));
	         	bd.putString("name", cursor.getString(cursor.getColumnIndex("name")));
	         	bd.putString("user", cursor.getString(cursor.getColumnIndex("user")));
	         	bd.putString("host", cursor.getString(cursor.getColumnIndex("host")));
	         	bd.putString("password", cursor.getString(cursor.getColumnIndex("password")));
	         	bd.putString("port", cursor.getString(cursor.getColumnIndex("port")));
		            
	            Log.d(TAG, "uuid= "+cursor.getString(cursor.getColumnIndex("uuid")));
	            
	         	// A null or empty method falls back to the connectDVR string.
	         	String method = cursor.getString(cursor.getColumnIndex("method"));
	         	if(method != null && !method.equals(""))
	         		bd.putString("method", method);
	         	else
	         		bd.putString("method", getResources().getString(R.string.connectDVR));
	            
	         	intent.putExtras(bd);
	         	cursor.close();
	         	
	            // The host activity receives the fields as its result and closes. The
	            // first-connection flag is then cleared, which makes the settings button visible
	            // on the next resume.
	            activity.setResult(Activity.RESULT_OK, intent);
	        	activity.finish();
	        	
	        	m_bfirst = false;
	        	AppUtility.saveBooleanForFirstConnection(activity, false);
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) 
			{
			   	Intent intent = new Intent(getActivity(), DVRInformationActivity.class);
			   	Bundle bd = new Bundle();
			   	
			   	Cursor cursor = mAdapter.getCursor();	        	
		    	cursor.moveToPosition(position);	    	
		    	
	            bd.putInt("mode", 3);
	            // _id goes as an int here but as a String on tap, and method is passed as stored,
	            // even when null.
	            bd.putInt("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
	         	bd.putString("name", cursor.getString(cursor.getColumnIndex("name")));
	         	bd.putString("host", cursor.getString(cursor.getColumnIndex("host")));
	        	bd.putString("port", cursor.getString(cursor.getColumnIndex("port")));
	         	bd.putString("user", cursor.getString(cursor.getColumnIndex("user")));
	         	bd.putString("password", cursor.getString(cursor.getColumnIndex("password")));	         	
	         	bd.putString("method", cursor.getString(cursor.getColumnIndex("method")));
	         	
	        	intent.putExtras(bd);

				// Returning true consumes the long press, so the tap handler does not also fire.
				startActivityForResult(intent, 3);
				return true;
			} 
		});
	}
    
    public class MySimpleCursorAdapter extends SimpleCursorAdapter
    {	
    	MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
		}
    	
		/**
		 * SimpleCursorAdapter passes the column's string here for ImageView targets. Text that is
		 * not a number becomes 0 and gets the unknown icon. For example, "16" gives dvricon_16 and
		 * "12" the unknown icon.
		 */
		@Override
		public void setViewImage(ImageView v, String value)
		{
			int type = 0;
			
			try
			{
				type = Integer.parseInt(value);
			}
			catch(NumberFormatException nfe){}
		    
		    switch(type)
		    {
		    	case 4:
		    		v.setImageResource(R.drawable.dvricon_04);
		        	break;
		    	case 8:
		    		v.setImageResource(R.drawable.dvricon_08);
		        	break;
		    	case 9:
		    		v.setImageResource(R.drawable.dvricon_09);
		        	break;
		    	case 10:
		    		v.setImageResource(R.drawable.dvricon_10);
		        	break;
		    	case 32:
		    		v.setImageResource(R.drawable.dvricon_32);
		    		break;
		    	case 20:
		    		v.setImageResource(R.drawable.dvricon_20);
		    		break;
		    	case 16:
		    		v.setImageResource(R.drawable.dvricon_16);
		    		break;	
		    	default:
		    		v.setImageResource(R.drawable.dvricon_unknow);
		    		break;
		    }
		}
    }	
}
