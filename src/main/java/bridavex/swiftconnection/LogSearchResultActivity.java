/*
 * Shows the peer's log entries, filtered by the type, channel and time limits passed in the
 * starting intent, and starts playback when a playable entry is tapped. onCreate reads the filter,
 * creates the main-thread handler, then asks the Event to fetch logs. GetLogList stores them in
 * mLogs and posts UPDATE_LIST, and updateList filters mLogs into mList and binds it through
 * MySimpleAdapter. The progress bar is shown on first focus and hidden once the list is built.
 * Each row keeps its index into mLogs, so mLogs must stay unchanged while rows are shown or play
 * is called.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type.LogType;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class LogSearchResultActivity extends DisplayActivity
{
	/**
	 * Message code for mHandler. It shares one switch with PlayActivity.PROGRESS_SHOW and
	 * PROGRESS_DISMISS, so it must differ from both.
	 */
	protected static final int UPDATE_LIST = 0xC0;
	
	public static final String TAG = "__LogSearchResultActivity__";	
	/**
	 * Keys of one row map. INDEX is the row's display number, LOGID the entry's index into mLogs,
	 * and CHANNEL the zero-based channel, or -1 when the entry has none.
	 */
	public static final String INDEX = "Index";	
	public static final String LOGID = "Logid";
	public static final String	TYPE = "Name";
	public static final String TIME = "Time";
	public static final String CHANNEL = "Channel";
		
	private ListView mListView;
	private MySimpleAdapter mListAdapter;
	/**
	 * Rows built by updateList, which only appends to this list.
	 */
	private ArrayList<HashMap<String,Object>> mList = new ArrayList<HashMap<String,Object>>();
	
    protected boolean mOnCreate = false;
	/**
	 * Filled by GetLogList. It stays null if there is no peer or the fetch throws, and updateList
	 * then binds an empty list.
	 */
	private PeerLog[] mLogs;
	
	/**
	 * Filter read from the intent. Times are milliseconds compared with each entry's time, and a
	 * limit applies only when its Enable flag is set.
	 */
	protected boolean mStartTimeEnable;
	protected long mStartTimeValue;
	protected boolean mEndTimeEnable;
	protected long mEndTimeValue;
	/**
	 * Both arrays are offset by one against type and channel numbers, as updateList reads them.
	 */
	protected boolean[] mLogTypesEnable;
	protected boolean[] mChannelsEnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if(intent != null) 
		{
	   		// Both arrays are read without checks. The intent must carry time and timeEnable with
	   		// at least two entries each, start first and end second.
	   		long time[] = intent.getLongArrayExtra("time");
			boolean timeEnable[] = intent.getBooleanArrayExtra("timeEnable");

			this.mStartTimeValue = time[0];
			this.mEndTimeValue = time[1];

			this.mStartTimeEnable = timeEnable[0];
			this.mEndTimeEnable = timeEnable[1];
				
			this.mLogTypesEnable = intent.getBooleanArrayExtra("logTypesEnable");
			this.mChannelsEnable = intent.getBooleanArrayExtra("channelsEnable");	
		}
		
		setContentView(R.layout.page_log_search_result);
		
		mListView = (ListView) findViewById(R.id.logSearchResult_resultList);
		
		// Must run before PEER_GET_LOGLIST is sent, because GetLogList posts to mHandler.
		InitialzeAndHandleMessage();	/* initialze Handler and Thread's Message */
		
		mEvent = new Event(this, true) 
		{
			@Override
			public void HandleMessage(Message msg)
			{
				switch (msg.what) 
				{
					case Event.PEER_INIT_AND_CONNECT:
						Log.i("__Event__", "PEER_INIT_AND_CONNECT");
						break;
	
					case Event.PEER_GET_LOGLIST:
						Log.i("__Event__", "PEER_GET_LOGLIST");
						LogSearchResultActivity.this.GetLogList();
						break;
						
					case Event.PEER_NATIVEOBJECT_RELEASE:
						LogSearchResultActivity.this.PeerNativeObjectRelease(); 
						break;
						
					default:
						break;
				}
			}
		};

		// Starts the fetch. The result comes back to mHandler as UPDATE_LIST.
		mEvent.sendEmptyMessage(Event.PEER_GET_LOGLIST);
		
		Initialze();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// mHasNotification comes from DisplayActivity. It is cleared before the confirm call, so a
		// pending notification is handled on one resume only.
		if(mHasNotification)
		{
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) 
	{
		// The progress bar is shown only on the first focus gain, and only if the list has not come
		// yet. Later focus changes do not show it again.
		if (hasFocus && (!mOnCreate)) 
		{
			mOnCreate = true;
			mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
		}
	}
	
	/* Back button callback */	
	private void Initialze() 
	{
		findViewById(R.id.button_back).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				finish();			
			}
		});
	}
	
	public void GetLogList()
	{
		try
		{
			// Exceptions from the peer are only printed. UPDATE_LIST is still posted, so the list
			// is built and the progress bar dismissed even when nothing was fetched.
			Peer peer = ((BridaVexApplication) getApplication()).getPeer();
			if(peer != null)
				mLogs = peer.getLogList();  
		}catch(Exception e){e.printStackTrace();}
		
		mHandler.sendEmptyMessage(UPDATE_LIST);
	}
	
	
	/**
	 * INDEX is stored as a String, while LOGID and CHANNEL are stored as Integer, the type getView
	 * casts them back to.
	 */
	private HashMap<String,Object> genLogTypesItem(
			int index, int logID, String typeName, String dateTime, int channel)
	{
		HashMap<String,Object> item = new HashMap<String,Object>();
		
		item.put(INDEX, Integer.toString(index));
		item.put(LOGID, new Integer(logID));
		item.put(TYPE, typeName);		
		item.put(TIME, dateTime);
		item.put(CHANNEL, new Integer(channel));
		
		return item;
    }
    
    public void updateList()
    {
    	if(mLogs != null)
    	{
			int cnt = 0;
			boolean flag;
			
			// Walks mLogs from last to first, so the last kept entry becomes row 0. cnt numbers
			// only kept rows, while i is saved as LOGID. Example: with three entries where only
			// index 1 passes, the list gets one row with INDEX "0" and LOGID 1.
			for(int i=(mLogs.length-1) ; i > -1 ; i--)
			{
				flag = false;
				
				// Row 0 of mLogTypesEnable is "all" and row k is type k-1; a type with no row never
				// matches, so that log is dropped.
				for(int type=0 ; type < mLogTypesEnable.length - 1 ; type++)
				{
					if((mLogs[i].getType() == type) && 
					   mLogTypesEnable[type + 1])
					{
						flag = true;
						break;
					}
				}
				
				if(flag)
				{
					flag = false;
					
					// Channels use the same offset as types, so channel 0 needs
					// mChannelsEnable[1]. Entries without a channel skip this check and pass.
					if(mLogs[i].hasChannel())
					{
						for(int ch=0 ; ch < mChannelsEnable.length - 1 ; ch++)
						{
							if((mLogs[i].getChannel() == ch) && 
							   mChannelsEnable[ch + 1])
							{
								flag = true;
								break;
							}
						}
					}
					else
						flag = true;
					
					if(flag)
					{
						DateTime recordTime = mLogs[i].getTime();
						// Calendar months are zero-based, hence getMonth()-1. Fields not set here,
						// such as milliseconds, keep the values from getInstance.
						Calendar tt = Calendar.getInstance();
	
						tt.set(recordTime.getYear(), 
							   recordTime.getMonth()-1, 
					           recordTime.getDay(), 
					           recordTime.getHour(), 
					           recordTime.getMinute(), 
					           recordTime.getSecond());
		
						long recordTimeValue = tt.getTimeInMillis();	
						
						flag = true;
						
				        // Both limits are inclusive. Example: with start 1000 and end 2000, a
				        // record at 2000 is kept and one at 2001 dropped. With neither flag set,
				        // every entry passes.
				        if(mEndTimeEnable && mStartTimeEnable)
							flag = !(recordTimeValue > mEndTimeValue || recordTimeValue < mStartTimeValue);
				        else if(mEndTimeEnable)
							flag = recordTimeValue <= mEndTimeValue;
				        else if(mStartTimeEnable)
							flag = recordTimeValue >= mStartTimeValue;
				        
				        if(flag)
						{
				    		// The display uses the entry's own month, which is one-based, unlike
				    		// the Calendar value above.
				    		String recordTimeString = String.format("%4d-%02d-%02d %02d:%02d:%02d", 
				    				recordTime.getYear(), recordTime.getMonth(), recordTime.getDay(), 
				    				recordTime.getHour(), recordTime.getMinute(), recordTime.getSecond());
				    		String typeName = LogType.tostring(this, mLogs[i].getType());
				    		mList.add(genLogTypesItem(cnt++, i, typeName, recordTimeString, (mLogs[i].hasChannel()) ? mLogs[i].getChannel() : -1));
						}
					}
				}
			}
    	}
    	
        // The from/to binding is not used for display, because MySimpleAdapter overrides getView
        // and fills each view itself.
        mListAdapter = new MySimpleAdapter(
        		this,
        		mList,
        		R.layout.listview_row_log,                              
        		new String[]{TYPE, TIME, INDEX}, 				
        		new int[]{R.id.logSearchResult_logType , R.id.logSearchResult_logTime , 0});
        
        mListView.setAdapter(mListAdapter);
        
        // Posted, not done inline, so it runs as a later message on the same handler. It is also
        // sent when mLogs is null.
        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
    }
		
	/* Initialze For Handler Message */
    private void InitialzeAndHandleMessage() 
    {
		// UPDATE_LIST builds the list. PROGRESS_SHOW shows the progress bar and PROGRESS_DISMISS
		// hides it.
		mHandler = new Handler(new Handler.Callback() {	
			@Override
			public boolean handleMessage(Message msg)
			{
				// The Handler is created without an explicit Looper, so it is bound to the thread
				// running onCreate. Every case runs there, which lets updateList and the progress
				// bar touch views.
				switch(msg.what)
				{
					case UPDATE_LIST:
						Log.i(TAG, "UPDATE_LIST");
						// a list that came before the first focus needs no progress bar then
						mOnCreate = true;
						updateList();
						break;			
					
					case PlayActivity.PROGRESS_DISMISS:
						Log.i(TAG, "PROGRESS_DISMISS");
						findViewById(R.id.progressBar).setVisibility(android.view.View.INVISIBLE);
						break;
					
					case PlayActivity.PROGRESS_SHOW:
						Log.i(TAG, "PROGRESS_SHOW");
						findViewById(R.id.progressBar).setVisibility(android.view.View.VISIBLE);
						break;

					default:
						break;
				}
        	
				return true;
			}
		});
    }
    
    /**
     * logID is an index into mLogs taken from a row's LOGID. The time is sent with a zero-based
     * month under "M", matching Calendar.
     */
    public void play(int logID)
    {
    	DateTime dt = mLogs[logID].getTime();
    	
    	Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putInt("Y", dt.getYear());
        bd.putInt("M", dt.getMonth()-1);
        bd.putInt("D", dt.getDay());
        bd.putInt("H", dt.getHour());
        bd.putInt("m", dt.getMinute());
        bd.putInt("S", dt.getSecond());
        
        bd.putInt("channel", mLogs[logID].getChannel());
        
        intent.putExtra("divide", -1);
        intent.putExtra("visualID", -1);
        intent.putExtras(bd);
        intent.setClass(this, PlayActivity.class);
        startActivity(intent);
    }
        
	@Override
	public void PeerNativeObjectRelease()
	{
		// mEvent is nulled after release, so a second call does nothing.
		if(mEvent != null)
		{
			mEvent.release();
			mEvent = null;
		}
	}
	
	@Override
	public void doNotification(Intent intent)
	{
		// The intent must carry extras, or putString throws. NSender tells BridaVexActivity which
		// screen forwarded the notification. CLEAR_TOP|SINGLE_TOP reuses an existing instance
		// instead of stacking a new one.
		Intent remotdvr = new Intent(this, BridaVexActivity.class);
		Bundle extras = intent.getExtras();

		remotdvr.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		extras.putString("NSender", getComponentName().getShortClassName());
		remotdvr.putExtras(extras);
		
        startActivity(remotdvr);
	}
	
	private boolean checkCHAvailable()
	{
		return false;
	}

	
	/**
	 * Renders each row by hand instead of relying on SimpleAdapter binding, and wires the tap to
	 * play.
	 */
	private class MySimpleAdapter extends SimpleAdapter
	{        
		private List<? extends Map<String, ?>> mData;
		private Context mContext;
		   
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) 
		{     
			super(context, data, resource, from, to);
			mData = data;
			mContext = context;
		}
	   
		@Override
		public android.view.View getView(int position, android.view.View convertView, ViewGroup parent)
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled row is reused as is, and only the fields set below are refreshed.
			if (convertView == null)
				convertView = vi.inflate(R.layout.listview_row_log, null);

		    HashMap<String,Object> data = (HashMap<String, Object>) getItem(position);      
		    TextView logType = (TextView) convertView.findViewById(R.id.logSearchResult_logType);
		    logType.setText(data.get(TYPE).toString());
		    TextView logTime = (TextView) convertView.findViewById(R.id.logSearchResult_logTime);
		    logTime.setText(data.get(TIME) + " (" + data.get(INDEX).toString() + ")");
		    TextView logCH = (TextView) convertView.findViewById(R.id.logSearchResult_play);
		    
		    // A value of -1 marks an entry without a channel and leaves the play text untouched.
		    // Otherwise the channel is shown one-based, e.g. 0 as "CH1", except for rows whose
		    // type name is "User Login" or "User Logout", which get an empty text.
		    int channel = (Integer) data.get(CHANNEL);
		    if(channel >= 0)
		    {
		    	if(data.get(TYPE).toString().equals("User Login") ||
		    	   data.get(TYPE).toString().equals("User Logout"))
		    	{
		    		logCH.setText("");
		    	}
		    	else
		    	{
		    		channel++;
		    		logCH.setText("CH" + Integer.toString(channel));
		    	}
		    }
		    
		    // LOGID indexes mLogs directly, so playability is read from the source entry, not from
		    // the row map.
		    final int logID = (Integer) data.get(LOGID);
		    
		    if(!mLogs[logID].isPlayable())
		    {
			    logCH.setVisibility(android.view.View.INVISIBLE);
			    convertView.setClickable(false);
		    }
		    else
		    {
			    logCH.setVisibility(android.view.View.VISIBLE);
		    	// The listener captures this row's logID and casts the view's context to this
		    	// activity to call play.
		    	convertView.setOnClickListener(new android.view.View.OnClickListener() 
		    	{
					@Override
					public void onClick(android.view.View v) 
					{
						((LogSearchResultActivity) v.getContext()).play(logID);
					}
				});
		    }
		    
		    return convertView; 
	   }  
	}    
}
