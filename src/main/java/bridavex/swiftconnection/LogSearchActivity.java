/*
 * Collects log-search criteria and launches LogSearchResultActivity with them: a start and end
 * time, a set of channels and a set of log types. Both times start at the current moment and are
 * replaced by picks returned from TimeSearchActivity through onActivityResult. Channels and log
 * types are chosen in two checklist dialogs backed by ChannelsAdapter. For each, the value of
 * getChannelsChecked is saved on OK and written back on Cancel. onCreate must build both adapters
 * before InitializeDialog binds them to the dialogs.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class LogSearchActivity extends DisplayActivity {
    public static final String TAG = "__LogSearchActivity__";

    /**
     * Extra key under which a picked time comes back in milliseconds; the two request codes tell
     * onActivityResult which bound to update.
     */
    public static final String TIMESET      = "TimeSet";
    public static final String TIMESET_TIME = "time";
    public static final int    TIMESET_START_ID = 10;
    public static final int    TIMESET_END_ID   = 11;
    /**
     * Search bounds in epoch milliseconds, shown in the matching TextViews through
     * TimeInMillisToString.
     */
    private long mStartTimeValue;
    private long mEndTimeValue;
    private TextView mStartTime;
    private TextView mEndTime;
    
    private AlertDialog			 mChannelsDialog;
    private ChannelsAdapter      mChannelsAdapter;
    ArrayList<HashMap<String, Object>> mChannelsName = new ArrayList<HashMap<String, Object>>();
    /**
     * Last confirmed checked state of the channels adapter, restored into it when the dialog is
     * cancelled.
     */
    int mChannelBits;
    
    private AlertDialog			 mLogTypesDialog;
    private ChannelsAdapter      mLogTypesAdapter;
    ArrayList<HashMap<String, Object>> mLogTypesName = new ArrayList<HashMap<String, Object>>();
    /**
     * Same role as mChannelBits, for the log-types adapter.
     */
    int mLogTypesBits;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_log_search);
        
        InitialzeEvent();
        InitializeChannels();
        
        Calendar nowTime = Calendar.getInstance();
        mStartTimeValue= nowTime.getTimeInMillis();
        mEndTimeValue = nowTime.getTimeInMillis();
        
        mStartTime = (TextView)findViewById(R.id.logsearch_startTime);
        mEndTime = (TextView)findViewById(R.id.logsearch_endTime);
        
        mStartTime.setText(TimeInMillisToString(mStartTimeValue));
        mEndTime.setText(TimeInMillisToString(mEndTimeValue));
        
        // The adapters built by InitializeChannels and InitializeLogTypes must exist before
        // InitializeDialog, which passes them to the dialog builders.
        InitializeLogTypes();
        Initialize();
        InitializeDialog();        
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (mHasNotification) {
    		// The flag is cleared before handling, so a pending notification is confirmed only
    		// once even across later resumes.
    		mHasNotification = false;
    		this.onNotificationConfirm(this.getIntent(), this);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled or failed pick leaves both times unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        
        // A result without the TIMESET extra yields 0, the epoch start.
        long timeMillis = data.getLongExtra(TIMESET, 0);
        // Request codes other than the two time IDs are ignored.
        switch (requestCode) {
        	case TIMESET_START_ID: {
        		Log.i(TAG, "TIMESET_START");
        		mStartTimeValue = timeMillis;
        		((TextView)findViewById(R.id.logsearch_startTime)).setText(TimeInMillisToString(mStartTimeValue));
        		break;
        	}
        	case TIMESET_END_ID: {
        		Log.i(TAG, "TIMESET_END");
        		mEndTimeValue = timeMillis;
        		((TextView)findViewById(R.id.logsearch_endTime)).setText(TimeInMillisToString(mEndTimeValue));
        		break;
        	}
        }
    }    
    
    private void Initialize() {
    	ViewGroup layout;
    	
    	layout = (ViewGroup)findViewById(R.id.logsearch_startTime_row);
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent in = new Intent();
		    	// Start and end rows open the same picker with the same type; only the request
		    	// code differs, and it routes the result.
		    	in.putExtra("type", TimeSearchActivity.TimeSearch_LogTypes);
		    	in.setClass(v.getContext(), TimeSearchActivity.class);
		    	((Activity)v.getContext()).startActivityForResult(in, TIMESET_START_ID);
			}
    	});
    	
    	layout = (ViewGroup)findViewById(R.id.logsearch_endTime_row);
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent in = new Intent();
		    	in.putExtra("type", TimeSearchActivity.TimeSearch_LogTypes);
		    	in.setClass(v.getContext(), TimeSearchActivity.class);
		    	((Activity)v.getContext()).startActivityForResult(in, TIMESET_END_ID);
			}
		});
    	
    	layout = (ViewGroup)findViewById(R.id.logsearch_channels_row);
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built in InitializeDialog, so this listener needs it to exist
				// before any click.
				mChannelsDialog.show();
			}
		});
    	
    	layout = (ViewGroup)findViewById(R.id.logsearch_logtypes_row);
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLogTypesDialog.show();
			}
		});
    	
    	Button searchButton = (Button)findViewById(R.id.button_logsearch_search);
    	searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(v.getContext(), LogSearchResultActivity.class);
				
				// Both time bounds are always sent as enabled.
				long[] timeValues = {mStartTimeValue, mEndTimeValue};
				boolean[] timeEnables = {true, true};
				
				boolean[] logTypesEnables = mLogTypesAdapter.getChannelsCheckedArray();
				
				boolean[] channelsTmp = mChannelsAdapter.getChannelsCheckedArray();
				// The channel flags are copied element by element, so the intent gets its own
				// array rather than the one the adapter returned.
				boolean[] channelsEnables = new boolean[channelsTmp.length];
				for (int i = 0; i < channelsEnables.length; ++i)
					channelsEnables[i] = channelsTmp[i];
				
				// These four keys carry the criteria to LogSearchResultActivity.
				in.putExtra("time",           timeValues);
				in.putExtra("timeEnable",     timeEnables);
				in.putExtra("logTypesEnable", logTypesEnables);
				in.putExtra("channelsEnable", channelsEnables);
				v.getContext().startActivity(in);
			}
		});
    	
    	final Button button = (Button)findViewById(R.id.button_back);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LogSearchActivity.this.finish();
			}
		});
    	

    }
    
    private void InitialzeEvent() {
        // Every message goes to the default branch and is ignored.
        mEvent = new Event(this, true)
        {
            @Override
            public void HandleMessage(Message msg)
            {
            	int cmd = msg.what;
            	switch (cmd)
            	{
            		default: 
            			break;
            	}
            }
        };
    }
    
    /**
     * Builds one checklist row; the keys match the adapter's from array, and in both lists ID 0 is
     * the all entry.
     */
    private HashMap<String, Object> genLogTypesItem(int id, int name) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("channelName", getResources().getString(name));
		item.put("channelId", id);
        return item;
	}
	private HashMap<String, Object> genLogTypesItem(int id, String name) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("channelName", name);
		item.put("channelId", id);
        return item;
	}
    
    /**
     * IDs run 0 to 35 in insertion order, so each entry's position equals its ID across the 36
     * entries.
     */
    private void InitializeLogTypes() {
    	mLogTypesName.add(genLogTypesItem(0, R.string.allLogTypes));
    	
    	mLogTypesName.add(genLogTypesItem(1, R.string.powerOn));
    	mLogTypesName.add(genLogTypesItem(2, R.string.channelRecord));
    	mLogTypesName.add(genLogTypesItem(3, R.string.videoLoss));
    	mLogTypesName.add(genLogTypesItem(4, R.string.sensor));
    	mLogTypesName.add(genLogTypesItem(5, R.string.videoMotion));
    	mLogTypesName.add(genLogTypesItem(6, R.string.userLogin));
    	mLogTypesName.add(genLogTypesItem(7, R.string.userLogout));
    	mLogTypesName.add(genLogTypesItem(8, R.string.exportConfiguration));
    	mLogTypesName.add(genLogTypesItem(9, R.string.resetConfiguration));
    	mLogTypesName.add(genLogTypesItem(10, R.string.importConfiguration));
    	mLogTypesName.add(genLogTypesItem(11, R.string.exportLogs));
    	mLogTypesName.add(genLogTypesItem(12, R.string.clearLogs));
    	mLogTypesName.add(genLogTypesItem(13, R.string.changeDateTime));
    	mLogTypesName.add(genLogTypesItem(14, R.string.chageRecordConfig));
    	mLogTypesName.add(genLogTypesItem(15, R.string.hddFormat));
    	// From here on the String overload is used; it gives the same row as the resource-ID
    	// overload.
    	mLogTypesName.add(genLogTypesItem(16, getResources().getString(R.string.setHddRecordFlag)));
    	
    	
    	mLogTypesName.add(genLogTypesItem(17, getResources().getString(R.string.systemUpgrade)));
    	mLogTypesName.add(genLogTypesItem(18, getResources().getString(R.string.backup)));
    	mLogTypesName.add(genLogTypesItem(19, getResources().getString(R.string.setAdminPassword)));
    	mLogTypesName.add(genLogTypesItem(20, getResources().getString(R.string.noHdd)));
    	mLogTypesName.add(genLogTypesItem(21, getResources().getString(R.string.hddFull)));
    	mLogTypesName.add(genLogTypesItem(22, getResources().getString(R.string.hddError)));
    	mLogTypesName.add(genLogTypesItem(23, getResources().getString(R.string.mcuError)));
    	mLogTypesName.add(genLogTypesItem(24, getResources().getString(R.string.systemError)));
    	mLogTypesName.add(genLogTypesItem(25, getResources().getString(R.string.writeError)));
    	mLogTypesName.add(genLogTypesItem(26, getResources().getString(R.string.reboot)));
    	mLogTypesName.add(genLogTypesItem(27, getResources().getString(R.string.videoLossStop)));
    	mLogTypesName.add(genLogTypesItem(28, getResources().getString(R.string.sensorStop)));
    	mLogTypesName.add(genLogTypesItem(29, getResources().getString(R.string.videoMotionStop)));
    	mLogTypesName.add(genLogTypesItem(30, getResources().getString(R.string.powerOff)));
    	
    	mLogTypesName.add(genLogTypesItem(31, getResources().getString(R.string.NetIn)));
    	mLogTypesName.add(genLogTypesItem(32, getResources().getString(R.string.NetOut)));
    	mLogTypesName.add(genLogTypesItem(33, getResources().getString(R.string.lineDetection)));
    	mLogTypesName.add(genLogTypesItem(34, getResources().getString(R.string.fieldDetection)));
    	mLogTypesName.add(genLogTypesItem(35, getResources().getString(R.string.peopleCounting)));
    	
    	mLogTypesAdapter = new ChannelsAdapter(this, mLogTypesName, R.layout.listview_row_backup_channels,
                new String[] { "channelName", "channelId" }, new int[] {R.id.backup_channels_name, 0});
    	// The initial checked state is saved right away, so Cancel before any OK restores what the
    	// adapter started with.
    	mLogTypesBits = mLogTypesAdapter.getChannelsChecked();
    }
    
    private void InitializeChannels() {
    	// The all entry is added first, before the peer is read, so it is present even without a
    	// peer or when reading channels throws.
    	mChannelsName.add(genLogTypesItem(0, getResources().getString(R.string.all)));
    	try
        {
    		Peer peer = ((BridaVexApplication)this.getApplication()).getPeer();
    		if(null != peer)
    		{
    			PeerChannel[] peerChannel;
    			peerChannel = peer.getChannels();
    			
    			for(int i=0; i<peerChannel.length; i++)
    			{
    				String strChannel;
    				// An empty channel name falls back to a 1-based label: the third channel with
    				// no name becomes "CH3" with ID 3.
    				if(peerChannel[i].getName().length() > 0)
    					strChannel = peerChannel[i].getName();
    				else
    					strChannel = "CH" + (i+1);
    		    	mChannelsName.add(genLogTypesItem(i + 1, strChannel));
    			}    			
    		}
        }
    	catch (Exception e)
        {	
            e.printStackTrace();
        }
    	
    	mChannelsAdapter = new ChannelsAdapter(this, mChannelsName, R.layout.listview_row_backup_channels,
                new String[] { "channelName", "channelId" }, new int[] {R.id.backup_channels_name, 0});
    	
    	mChannelBits = mChannelsAdapter.getChannelsChecked();
    }
    
    private void InitializeDialog() {
    	// Both buttons dismiss. OK saves the current checks, and Cancel writes the saved value
    	// back, so toggles made since the last OK are dropped.
    	mChannelsDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.channels)
        .setAdapter(mChannelsAdapter, null)        
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            	mChannelBits = mChannelsAdapter.getChannelsChecked();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            	mChannelsAdapter.setChannelsChecked(mChannelBits);
            }
        })
        .create();
    	
    	mLogTypesDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.logTypes)
        .setAdapter(mLogTypesAdapter, null)        
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            	mLogTypesBits = mLogTypesAdapter.getChannelsChecked();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	dialog.dismiss();
            	mLogTypesAdapter.setChannelsChecked(mLogTypesBits);
            }
        })
        .create();
    }
    
	protected String TimeInMillisToString(long tiemInMillis) 
	{
		// 24-hour pattern in the default locale and time zone; java.sql.Date is a java.util.Date,
		// so the formatter accepts it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date(tiemInMillis));				
	}

	@Override
	public void doNotification(Intent in) {
		// Passes the notification's extras to BridaVexActivity, tagged with this activity's short
		// class name under "NSender". CLEAR_TOP with SINGLE_TOP reuses an existing instance. in
		// must carry extras.
		Intent intent = new Intent(this, BridaVexActivity.class);
		Bundle b = in.getExtras();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		b.putString("NSender", this.getComponentName().getShortClassName());
		intent.putExtras(b);
		startActivity(intent);
	}
}
