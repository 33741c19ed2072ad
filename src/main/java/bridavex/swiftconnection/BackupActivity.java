/*
 * Lets the user pick a recorded time range and a set of channels, checks that the range fits in
 * free external storage, then downloads it into a folder on that storage. Start and end arrive as
 * a two-long extra, edits from the calendar screen come back through onActivityResult, and the
 * seek bar holds the duration in minutes, rewriting the end time whenever it moves. Button taps
 * post codes to mEvent, whose handler runs doCalculate or doBackup; those methods and the stream's
 * listeners post codes to mHandler, which updates the widgets. A calculate must run first because
 * it builds the mStream that doBackup downloads through, and a completed download releases that
 * stream again.
 */
package bridavex.swiftconnection;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class BackupActivity  extends DisplayActivity
							   implements SeekBar.OnSeekBarChangeListener
{
	public static final String TAG = "__BackupActivity__";
	// Backup Files directory
	String mDefaultDataDirectoryPath;
	
	// Request permission
    private static final int REQUEST_PERMISSION_CODE = 10;
    
   
	// EVENT
	protected static final int NO_BACKUP_PERMISIION = 0x0b0;
	/**
	 * mHandler dispatches on these values, so they must stay distinct from each other and from
	 * PROGRESS_SHOW and PROGRESS_DISMISS.
	 */
	protected static final int REQUIRED_SPACE_SET = 170;
	
	/**
	 * DOWNLOAD_START is posted by doBackup and the other three by the listeners set in
	 * PeerNativeObjectInitialize; InitializeAndHandleMessage handles all four.
	 */
	protected static final int DOWNLOAD_START 			= 0x0a1;
	protected static final int DOWNLOAD_COMPLETED 	= 0x0a0;
	protected static final int DOWNLOAD_PROGRESS_UPDATED 	= 0x0a2;
	protected static final int DOWNLOAD_ERROR 				= 0x0a3;
	
	// EVENT ARGS
	public static final String TIMESET = "TimeSet";
	
	
	
	// WIDGET
	private ViewGroup  mStartTimeRow;
	private ViewGroup  mEndTimeRow;
	private ViewGroup  mChannelsRow;
	private TextView   mStartTime;
	private TextView   mEndTime;
	private SeekBar    mSeekBar;
	private TextView   mDuration;
	private TextView  mSystemFreeSapce;
	private TextView  mRequiredSpace;
	
	// WIDGET CONFIG
	public static final long DEAULT_BACKUP_DURRATION = 600000L; // default duration
	/**
	 * 1800000 / 60000 = 30 minutes, the same as mSeekBarMaxValue; onActivityResult caps the bar at
	 * this value.
	 */
	public static final long MAX_BACKUP_DURATION 	= 1800000L; // maximum duration
	/**
	 * These bounds and the step are read only inside onProgressChanged; with mInterval at 1, no
	 * rounding applies there.
	 */
	private int  mSeekBarMaxValue 			= 30;
	private int	 mSeekBarMinValue 		= 0;
	private int	 mInterval 				= 1;
	
	// TIMESET
	public static final int TIMESET_START_ID 					= 10;
	/**
	 * One of these ids goes in element 0 of the TimeSet array sent to the calendar screen, and
	 * onActivityResult reads it back to tell which end was edited.
	 */
	public static final int TIMESET_END_ID 					= 11;
	/**
	 * Epoch milliseconds. Whenever the bar moves, the end is rewritten as the start plus the bar's
	 * minutes.
	 */
	private long mStartTimeValue;
	private long mEndTimeValue;
	
	
	// STORAGE value
	private long mSystemFreeSpaceValue  = -1;
	/**
	 * This is -1 until a calculate succeeds. REQUIRED_SPACE_SET offers download only when the
	 * value is above zero and below the free space.
	 */
	private long mRequiredSapceValue  = -1;

	// CHANNELS
	ChannelsAdapter mChannelsAdapter ;
	/**
	 * Row 0 is the "All" entry with id 0, followed by one row per peer channel with ids 1..n; the
	 * adapter reads the channelName and channelId keys.
	 */
	ArrayList<HashMap<String, Object>> mChannelsName = new ArrayList<HashMap<String, Object>>() ;
	int mChannelBitsConfig =-1;
	/**
	 * This is -1 until the channel dialog's OK stores the adapter's checked set. It is restored
	 * into the adapter on cancel and handed to setChannelMask when a stream is built.
	 */
	int mChannelBits =-1;

	AlertDialog  mChannelsDialog;
	

	
	// STREAM

    PeerStream  mStream = null;
    
    boolean mInitDone = false;
	boolean mBackupDone = false;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		
		
		setContentView( R.layout.page_backup );
		
		// Retrieve preferences
		mPreference = ( ( BridaVexApplication ) getApplication() ).getPreference();
		
		// These codes go through mEvent, not mHandler. PEER_NATIVEOBJECT_RELEASE is sent from
		// onDestroy to release the stream and the event object.
		mEvent = new Event( this, true )
		{
			public void HandleMessage( Message msg )
			{
				switch ( msg.what )
				{
					case Event.PEER_NATIVEOBJECT_RELEASE:
						Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
						PeerNativeObjectRelease();
						break;
				
					case Event.PEERSTREAM_BACKUP_DOWNLOAD:
						Log.i("__Event__", "PEERSTREAM_BACKUP_DOWNLOAD");
						doBackup();
						break;
						
					case Event.PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE:
						Log.i("__Event__", "PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE");
						doCalculate();
						break;
				}
			}
		};

		// WIDGET
		mStartTimeRow  = (ViewGroup ) findViewById(R.id.backup_startTime_row);
		mEndTimeRow  = (ViewGroup ) findViewById(R.id.backup_endTime_row);
		mChannelsRow  = (ViewGroup ) findViewById(R.id.backup_channels_row);

		mStartTime = (TextView ) findViewById(R.id.backup_startTime);
		mEndTime = (TextView ) findViewById(R.id.backup_endTime);

		mSeekBar    =(SeekBar ) findViewById(R.id.backup_seekbar);
		mDuration = (TextView ) findViewById(R.id.backup_duration);
		mSystemFreeSapce = (TextView ) findViewById(R.id.backup_systemFreeSpace);
		mRequiredSpace  = (TextView ) findViewById(R.id.backup_requiredSpace);
		mSeekBar =(SeekBar ) findViewById(R.id.backup_seekbar);
		// The listener is registered before the setProgress below, so that call also runs
		// onProgressChanged whenever the new value differs from the current progress, and the end
		// time is then reset from the start.
		mSeekBar.setOnSeekBarChangeListener(this);
		
		// STORAGE
		
		mSystemFreeSpaceValue = getStorageSize();
		// Free space is read once, here, and shown in MB; for example, 2147483648 bytes shows as
		// 2048.0 MB. REQUIRED_SPACE_SET compares against the stored byte count.
		mSystemFreeSapce.setText(Float.toString(getStorageSizeInMb(mSystemFreeSpaceValue))+" MB");
		
		
		// The launching intent must carry TimeSet as {start, end} in epoch milliseconds.
		long [] Timeset = getIntent().getLongArrayExtra(TIMESET);
		mStartTimeValue = Timeset[0];
		mEndTimeValue = Timeset[1];
		// Whole minutes, truncated: a range of 10 min 59 s gives 10.
		int ProgressValue = MillisToMinute(mEndTimeValue - mStartTimeValue);
		mSeekBar.setProgress(ProgressValue);
		
		mStartTime.setText(TimeInMillisToString(mStartTimeValue));
		mEndTime.setText(TimeInMillisToString(mEndTimeValue));

		// InitializeChannels must run before InitializeDialog, which gives the dialog the adapter
		// it creates. mHandler must exist before any button or listener can post to it.
		InitializeAndHandleMessage();
		InitializeBackupFilesDir();
        InitializeChannels();
		InitializeDialog();
		Initialize();
		// Asked after setup. A denial closes the activity in onRequestPermissionsResult.
		requestPermission();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		// BACKUP FUNCTION
		findViewById( R.id.backup_calculate ).setVisibility( View.VISIBLE );
		// Every resume returns to the calculate step, so a range calculated earlier must be
		// calculated again before it can be downloaded.
		findViewById( R.id.backup_download ).setVisibility( View.INVISIBLE );
		
		// PROGRESS
		findViewById( R.id.backup_progressbar ).setVisibility( View.INVISIBLE );
				
		// Notification
		if ( mHasNotification )
		{			
			// The flag is cleared before handling so that a pending notification is acted on once.
			mHasNotification = false;
			onNotificationConfirm( getIntent(), this );
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Message msg;
		
		
		// Release goes through mEvent's own handler, which releases the stream first and then
		// frees and nulls mEvent itself.
		msg = Message.obtain();
		msg.what = Event.PEER_NATIVEOBJECT_RELEASE;
		mEvent.sendMessage( msg );		
	}		
	
	
	
	private void InitializeDialog()
	{
		// OK stores the adapter's checked set and returns to the calculate step, because the
		// channel mask is applied only when calculate builds a new stream. Cancel writes the last
		// accepted set back into the adapter, dropping unconfirmed ticks.
		mChannelsDialog = new AlertDialog.Builder(this).setTitle(R.string.channels).setAdapter(mChannelsAdapter,null).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// record the checked channels
				mChannelBits = mChannelsAdapter.getChannelsChecked();
				// buttons visibility setting
				findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
				findViewById( R.id.backup_calculate ).setVisibility( View.VISIBLE );
				
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mChannelsAdapter.setChannelsChecked(mChannelBits);
				
			}
		}).create();
		
	}
	

	/**
	 * Both cases store the new time and then set the bar. When the new minute count equals the
	 * current progress, setProgress would not call onProgressChanged, so updateSeekBarAndEndTime
	 * is called directly instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// When no result intent comes back, both times stay as they were.
		if (data == null) {
			Log.w(TAG, "onActivityResult: intent is null");
			return;
		}
		long []timeSet = data.getLongArrayExtra("TimeSet");
		// Element 0 is the id given to createBackupTimeIntent and element 1 is the chosen time.
		switch((int) timeSet[0])
		{
			case TIMESET_END_ID:
			int actionBarHeight=0;
				mEndTimeValue = timeSet[1];
				mEndTime.setText(TimeInMillisToString(mEndTimeValue));
				Log.d(TAG,"TIMESET_END="+TimeInMillisToString(mEndTimeValue));
				// Example with start 10:00: an end of 10:45 gives 2700000 ms, above the maximum,
				// so the bar goes to 30 and onProgressChanged then moves the end back to 10:30. An
				// end of 10:12 gives 12, and an end at or before the start gives 0.
				long interval  = timeSet[1] - mStartTimeValue;
				// for normal interval,end larger than start
				if(interval>0)
				{
					// check the interval larger than max requirement or not
					if(interval>MAX_BACKUP_DURATION)
					{
						actionBarHeight = MillisToMinute(MAX_BACKUP_DURATION);
					}
					else
					{
						actionBarHeight =   MillisToMinute(interval);
					}
				} 
				// handle exceptional situation 
				else
				{
					actionBarHeight = 0;
				}
				
			    if(actionBarHeight ==mSeekBar.getProgress() )
			   	 	updateSeekBarAndEndTime(actionBarHeight);
			   	 else
			   	 	mSeekBar.setProgress(actionBarHeight);
				break;
			case TIMESET_START_ID:
			int actionBarHeight2=0;
				mStartTimeValue = timeSet[1];
				mStartTime.setText(TimeInMillisToString(mStartTimeValue));
 					Log.d(TAG,"TIMESET_START="+TimeInMillisToString(mStartTimeValue));
				// This is end minus start. A start after the end gives a negative value, which
				// sets the bar to 30 minutes, the same as a gap above the maximum.
				long interval2  = mEndTimeValue - mStartTimeValue;
				// for normal interval,end larger than start
				if( interval2 < 0  )
				{	
					actionBarHeight2 = MillisToMinute(MAX_BACKUP_DURATION);
				}
				else if( interval2 >MAX_BACKUP_DURATION  )
				{
						actionBarHeight2 = MillisToMinute(MAX_BACKUP_DURATION);
				}
				else
				{
					actionBarHeight2 =   MillisToMinute(interval2);
				}
				
			   if(actionBarHeight2 ==mSeekBar.getProgress() )
			   	 	updateSeekBarAndEndTime(actionBarHeight2);
			   	 else
			   	 	mSeekBar.setProgress(actionBarHeight2);
				break;
			default:
		}	
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_CODE: {
				// An empty result array, as when the request is interrupted, counts as a denial
				// and closes the screen.
				if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					finish();
				}
				return;
			}
		}
	}
	
	private void requestPermission() {
		if ( ContextCompat.checkSelfPermission( this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE )
			  		!= PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions( this,
			                                	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			                                	REQUEST_PERMISSION_CODE );
		}
	}
	
	
	// BACKUP DIR INTIALIZATION
	private void InitializeBackupFilesDir()
	{
		// The folder is the app name directly under the external storage root; mkdir creates only
		// that last level.
		if(isStorageMount())
		{
			// initialize backup directory
			mDefaultDataDirectoryPath = Environment.getExternalStorageDirectory().getPath()
											+"/"
											+getResources().getString(R.string.appName);
			File mAppFilesdir = new File(mDefaultDataDirectoryPath);
			if(!(mAppFilesdir.exists()))
			{
				mAppFilesdir.mkdir();
			}
		}
		else 
		// No sdcard exist
		if(null== mDefaultDataDirectoryPath)
		{ 
			// Without storage the path stays null, so calculate is hidden and no backup can be
			// started from this screen.
			findViewById(R.id.backup_calculate).setVisibility(View.INVISIBLE);
			Toast.makeText(this, R.string.noStorage,Toast.LENGTH_LONG).show();
		}
	}

	// CHANNELS
    private void InitializeChannels()
    {                
    	// all
    	HashMap<String, Object> channel = new HashMap<String, Object>();
    	channel.put("channelName", "All");  
    	channel.put("channelId", 0x00000000);    	
    	mChannelsName.add(channel); 
        // channels
    	int index = 0;
        // One row per channel the peer reports, named CH1 onward; for example, four channels give
        // the rows All, CH1, CH2, CH3 and CH4.
        PeerChannel[] channels =( (BridaVexApplication) getApplication() ).getPeer().getChannels();
        for ( index = 0; index < channels.length; index++ )
        {
        	// Add channels
        	channel = new HashMap<String, Object>();
        	channel.put("channelName", "CH"+ (index+1));  
        	channel.put("channelId", index+1);    	
        	mChannelsName.add(channel); 
        }
        
        // Channels adapter
        mChannelsAdapter = new ChannelsAdapter(this, mChannelsName,R.layout.listview_row_backup_channels,
        										new String[] {"channelName", "channelId"}, 
        												new int[] { R.id.backup_channels_name,0});

    }
	/**
	 * The id and current time are packed into the same TimeSet long array that onActivityResult
	 * reads back, so the calendar screen must return the id in element 0.
	 */
	private Intent createBackupTimeIntent(Context context, int Id, long timeValue) {

		Intent intent = new Intent();
		intent.putExtra(TIMESET, new long[]{Id, timeValue});
		intent.setClass(context, BackupTimeCalendarActivity.class);
		return intent;

	}

	// HANDLDER	
	private void Initialize()
	{		
		// start time
		mStartTimeRow.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View view )                              
			{
                // Both rows share request code 1; onActivityResult tells them apart by the id in
                // the returned array.
                Intent intent = createBackupTimeIntent(view.getContext(), TIMESET_START_ID, mStartTimeValue);
                startActivityForResult(intent, 1);
			}
		});		
		mEndTimeRow.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
                Intent intent = createBackupTimeIntent(view.getContext(), TIMESET_END_ID, mEndTimeValue);
				startActivityForResult(intent, 1);
			}
		});	
		mChannelsRow.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				mChannelsDialog.show();
			}
		});
		( ( Button ) findViewById( R.id.backup_download ) ).setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				Message msg;
				msg = Message.obtain();
				msg.what = Event.PEERSTREAM_BACKUP_DOWNLOAD;
				// Download and calculate only post to mEvent; the work runs when mEvent handles
				// the message.
				mEvent.sendMessage( msg );				
			}
		} );
		
		( ( Button ) findViewById( R.id.backup_calculate ) ).setOnClickListener( new OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				Message msg;
				msg = Message.obtain();
				msg.what = Event.PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE;
				mEvent.sendMessage( msg );
			}
		} );
		
		findViewById( R.id.button_back ).setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
	}
		
	/**
	 * Shows the busy indicator, builds a fresh stream for the current range and channels, and asks
	 * it for the required size. PROGRESS_SHOW and PROGRESS_DISMISS are queued in order on mHandler,
	 * so the indicator hides only after REQUIRED_SPACE_SET has been handled.
	 */
	public void doCalculate()
	{
		mHandler.sendEmptyMessage( PlayActivity.PROGRESS_SHOW );	
		// A new stream is built, releasing any earlier one. On failure it has already posted
		// NO_BACKUP_PERMISIION, so only the indicator is dismissed.
		if (PeerNativeObjectInitialize( true ))
		{
			mRequiredSapceValue = mStream.calculateRequiredSpace();
			mHandler.sendEmptyMessage(REQUIRED_SPACE_SET);
		}
		
		mHandler.sendEmptyMessage( PlayActivity.PROGRESS_DISMISS );	
	}
	
	/**
	 * Passes the host, the backup folder, and two yyyyMMdd_HHmmss stamps: the range start and the
	 * current time. It uses the stream built by the last successful calculate, which is the only
	 * path that shows the download button.
	 */
	public void doBackup()
	{
		
		mHandler.sendEmptyMessage( DOWNLOAD_START );	
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		java.sql.Date startTime = new java.sql.Date(mStartTimeValue);
		
		mStream.doBackup( mPreference.getHost() , mDefaultDataDirectoryPath , 
						dateFormatter.format(startTime),dateFormatter.format(new java.util.Date()));
		
	}
	
	
	// WIDGET STATE
	protected void updateFunction(boolean state)
	{
		// Locks or unlocks the range rows, seek bar, channel row and both action buttons, so none
		// of them can be changed or pressed while a download runs.
		findViewById(R.id.backup_startTime_row).setEnabled(state);
		findViewById(R.id.backup_endTime_row).setEnabled(state);
		findViewById(R.id.backup_seekbar).setEnabled(state);
		findViewById(R.id.backup_channels_row).setEnabled(state);
		findViewById(R.id.backup_calculate).setEnabled(state);
		findViewById(R.id.backup_download).setEnabled(state);
	}
	protected void downloadStart ()
	{
		( (ProgressBar) findViewById(R.id.downloadProgressBar) ).setProgress(0);
		( (TextView) findViewById(R.id.downloadProgress)).setText(Integer.toString(0));
		findViewById(R.id.downloadProgressBarContainer).setVisibility(View.VISIBLE);
		updateFunction(false);
	}
	/**
	 * The stream is released here, so a further backup needs a new calculate to obtain a stream:
	 * calculate shows again in place of download.
	 */
	protected void downloadCompleted()
	{
		mBackupDone  =  true;
        PeerStreamRelease();
        Toast.makeText(this, R.string.downloadDone, Toast.LENGTH_LONG).show();
        findViewById(R.id.downloadProgressBarContainer).setVisibility(View.INVISIBLE);
    	updateFunction(true);
        findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
        findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
	}
    protected void downloadProgressUpdated(int progress)
    {
    	// Percentages above 100 are shown as 100.
    	if (progress > 100)
    	{
    		progress = 100;
    	}
    	((ProgressBar) findViewById(R.id.downloadProgressBar) ).setProgress(progress);
    	((TextView) findViewById(R.id.downloadProgress)).setText(Integer.toString(progress));
    }
    protected void downloadError()
    {
    	(( BridaVexApplication ) getApplication() ).OnErrorOccured();
    }
    protected void noBackupPermission()
    {
    	Toast.makeText(this, "No Backup Permission", Toast.LENGTH_LONG).show();
    }
    
    // PROGRESS
    
	private void updateSeekBarAndEndTime(int b)
	{
		mDuration.setText(Integer.toString(b));
		long endTimeTemp = mStartTimeValue + MinuteToMillis( b );
		if( (mStartTimeValue-mEndTimeValue) > MAX_BACKUP_DURATION||
				 (mEndTimeValue-mStartTimeValue) > MAX_BACKUP_DURATION  )
		{
			mEndTimeValue = endTimeTemp ;
		}
		mEndTime.setText(TimeInMillisToString(mEndTimeValue));
	}
	
	/**
	 * The end always becomes start plus the raw progress in minutes; for example, start 10:00 and
	 * progress 15 give 10:15. Dragging therefore overrides an end chosen on the calendar screen.
	 */
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		int actionBarHeight = progress+ mSeekBarMinValue;
		if(( actionBarHeight <= mSeekBarMaxValue)&&( actionBarHeight >= mSeekBarMinValue))
		{
			if(( mInterval == 1)            		  	||
					( actionBarHeight% mInterval ==0))
			{
				// do nothing
			}
			else
			{
				// find nearest
				actionBarHeight =  Math.round((float) actionBarHeight / mInterval);
			}
		}
		mDuration.setText(Integer.toString(progress));
		mEndTimeValue = mStartTimeValue + MinuteToMillis( progress );
		mEndTime.setText(TimeInMillisToString(mEndTimeValue));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	    
         // After a drag the range may differ from the one last calculated, so the flow returns to
         // calculate.
         findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
         findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);	
	}
	
	// Utils
	
    protected String TimeInMillisToString(long time)
    {
        // Uses the same pattern as the stamps in doBackup, in the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(time));
    }
 
	protected int MillisToMinute(long time)
    {
        // Integer division truncates toward zero: 119999 ms gives 1, and -90000 ms gives -1.
        return (int )(time/60000L);
    }
    protected long MinuteToMillis(int minutes)
    {
    	// For example, 30 minutes gives 1800000, equal to MAX_BACKUP_DURATION.
    	return minutes*60*1000;
    }
	
	// STORAGE
	protected boolean isStorageMount()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	/**
	 * Returns the available bytes on external storage. It returns 0 when storage is unmounted, and
	 * with 0 REQUIRED_SPACE_SET never offers download.
	 */
	protected long getStorageSize()
	{
	    
	    if(!isStorageMount())
	    {
	        return 0;
	    }
	    File path = Environment.getExternalStorageDirectory();
	    
	    StatFs stat = new StatFs(path.getPath());
	    
	    // The long getters exist from API 18 (JELLY_BEAN_MR2); older devices fall back to the int
	    // versions.
	    long blockSize = ( android.os.Build.VERSION.SDK_INT   >=  android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ) ?
	                        stat.getBlockSizeLong(): stat.getBlockSize();
	    long availableBlocks = ( android.os.Build.VERSION.SDK_INT   >=  android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ) ?
	                            stat.getAvailableBlocksLong(): stat.getAvailableBlocks();
	    return availableBlocks * blockSize;
	}
    /** 
     *  translate the size to the adjusted unit
     *  param size - to the unit of bytes
     *  return String can be seen easily by the human beings who can read.
     * **/
    protected String getStringFormatStorageSize(long sizeInByte)
    {
        // The thresholds are 1024 raised to the first through fourth powers. For example, 1536
        // bytes gives 1.5 KB, a negative size falls into the bytes case, and 1 TB or more gives
        // --.
        if(sizeInByte<1024L)
        {
        	// return bytes results
            return Long.toString(sizeInByte) + " bytes";
        }
        else if(sizeInByte < 1048576.0F)
        {
        	// return Kb results
            return Float.toString(getStorageSizeInKb(sizeInByte)) + " KB";
        } 
        else if(sizeInByte < 1073741824.0F)
        {
        	// return Mb results
            return Float.toString(getStorageSizeInMb(sizeInByte)) + " MB";
        }
        else if(sizeInByte < 1099511627776.0F)
        {
        	// return GB results
            return Float.toString(getStorageSizeInGb(sizeInByte)) + " GB";
        }
        else
        {
        	return "--";
        }
    }
    protected float getStorageSizeInKb(long sizeInByte)
    {
        return sizeInByte / 1024.0F;
    }
    protected float getStorageSizeInMb(long sizeInByte)
    {
        return sizeInByte / 1024.0F/ 1024.0F;
    }
    protected float getStorageSizeInGb(long sizeInByte)
    {
        return sizeInByte / 1024.0F/ 1024.0F/ 1024.0F;
    }
    
    
    
	
	
	// STREAM	
	protected void PeerStreamRelease()
    {
        // Callers need mStream to be non-null, because the thread calls release on the captured
        // value. The field is cleared at once, and the release runs on a new thread so the caller
        // does not wait for it.
        final PeerStream stream = mStream;
        
        mStream = null;
        
        new Thread()
        {
            public void run()
            {
                stream.release();
            }
        }.start();
    }

	/**
	 * All widget updates for calculate and download go through this handler, and each message is
	 * reported as handled.
	 */
	public void InitializeAndHandleMessage()
	{
		mHandler = new Handler( new Handler.Callback()
		{
			@Override
			public boolean handleMessage( Message message )
			{
				boolean isOkInNext = false;
				switch ( message.what )
				{
					case DOWNLOAD_START:
						Log.i(TAG, "DOWNLOAD_START");
						downloadStart();
						break;
					case DOWNLOAD_PROGRESS_UPDATED:
						Log.i(TAG, "DOWNLOAD_PROGRESS_UPDATED="+message.arg1);
						downloadProgressUpdated(message.arg1);
						break;
					case DOWNLOAD_COMPLETED:
						Log.i(TAG, "DOWNLOAD_COMPLETED");
						downloadCompleted( );
						break;
					case DOWNLOAD_ERROR:
						Log.i(TAG, "DOWNLOAD_ERROR");
						downloadError();
						break;
					case NO_BACKUP_PERMISIION:
						Log.i(TAG, "NO_BACKUP_PERMISIION");
						noBackupPermission();
						break;
					case REQUIRED_SPACE_SET:
						Log.i(TAG, "REQUIRED_SPACE_SET");
						// Download is offered only when the size is positive and strictly below
						// free space; 500 MB needed with 2 GB free passes, while 0 or an equal
						// size does not. Otherwise calculate stays visible.
						isOkInNext = (mSystemFreeSpaceValue>mRequiredSapceValue)&&(mRequiredSapceValue>0);
						mRequiredSpace.setText( getStringFormatStorageSize( mRequiredSapceValue ) );
						if ( isOkInNext )
						{
							findViewById( R.id.backup_calculate ).setVisibility( View.INVISIBLE );
							// Enabled explicitly, since updateFunction(false) from an earlier
							// download may have left the button disabled.
							findViewById( R.id.backup_download ).setEnabled( true );
							findViewById( R.id.backup_download ).setVisibility( View.VISIBLE );
						}
						break;
					case PlayActivity.PROGRESS_SHOW:
						Log.i(TAG, "PROGRESS_SHOW");
						findViewById( R.id.processProgressBarContainer ).setVisibility( View.VISIBLE );
						break;
					case PlayActivity.PROGRESS_DISMISS:
						Log.i(TAG, "PROGRESS_DISMISS");
						findViewById( R.id.processProgressBarContainer ).setVisibility( View.INVISIBLE );
						break;

				}

				return true;
			}
		} );    	
    }
    @Override
    public boolean PeerNativeObjectInitialize( boolean preview )
    {		
    	// Replaces any current stream with a new one covering start to end, using the confirmed
    	// channel mask.
    	if ( mStream != null )
        {
            PeerStreamRelease();
        }
                
        // Create stream
    	mStream = new PeerStream();
    	mBackupDone = false;
    	{	   
		      // Init stream
		      final Calendar startGeneralGregorianTime = Calendar.getInstance();      
		      startGeneralGregorianTime.setTimeInMillis( mStartTimeValue ); 
		      // Calendar months are 0-based, hence the +1 when filling DateTime; the other fields
		      // go through unchanged, in local time.
		      final DateTime startTime = new DateTime( 
		    		  		startGeneralGregorianTime.get( Calendar.YEAR ),
							startGeneralGregorianTime.get( Calendar.MONTH )+ 1 ,
							startGeneralGregorianTime.get( Calendar.DAY_OF_MONTH ),
							startGeneralGregorianTime.get( Calendar.HOUR_OF_DAY ),
							startGeneralGregorianTime.get( Calendar.MINUTE ),
							startGeneralGregorianTime.get( Calendar.SECOND ),
							true,
							mEvent.Peer() );
		      
		      final Calendar endGeneralGregorianTime = Calendar.getInstance();   
		      endGeneralGregorianTime.setTimeInMillis( mEndTimeValue ); 
		      final DateTime endTime = new DateTime( 
		    		  		endGeneralGregorianTime.get( Calendar.YEAR ),
							endGeneralGregorianTime.get( Calendar.MONTH )+ 1 ,
							endGeneralGregorianTime.get( Calendar.DAY_OF_MONTH ),
							endGeneralGregorianTime.get( Calendar.HOUR_OF_DAY ),
							endGeneralGregorianTime.get( Calendar.MINUTE ),
							endGeneralGregorianTime.get( Calendar.SECOND ),
							true,
							mEvent.Peer() );   
		      if(!mInitDone)
		      {
		    	  mInitDone = true;
					}
		      // createRecordedStream sets up mStream for the range. On failure,
		      // NO_BACKUP_PERMISIION is posted and the new stream is released, leaving mStream
		      // null.
		      if(mEvent.Peer().createRecordedStream(startTime, endTime, mStream))
		      {
		    	  
		    	// Setup stream event
		      	mStream.setActive( 1 );
		    	mStream.setVideoArrivedEventListener( -1, null );
		    	mStream.setAudioArrivedEventListener( -1, null );
				// The listeners only post codes to mHandler, which does the widget work.
				mStream.setCompletedListener( -1, new  NativeBaseObject.CompletedListener() {           	
		    		public void onCompleted( NativeBaseObject sender, int cookie, CompletedEventArgs args )
		    		{
		    			mHandler.sendEmptyMessage(DOWNLOAD_COMPLETED);
		    		}       	
		    	} );
				mStream.setBackupProgressChangedListener( -1, new NativeBaseObject.BackupProgressChangedListener()
		    	{			
					@Override
					public void onProgressChanged( NativeBaseObject sender, int cookie, ProgressChangedEventArgs args )
					{
						Message msg = Message.obtain();
						msg.what = DOWNLOAD_PROGRESS_UPDATED;
						// The percentage travels in arg1; downloadProgressUpdated caps it at 100.
						msg.arg1 = args.getPercentage();				
						mHandler.sendMessage(msg);
						
					}
				});
				
		    	mStream.setErrorOccurredListener( -1, new  NativeBaseObject.ErrorOccurredListener()
		       	{
		    		public void onErrorOccurred( NativeBaseObject sender, int cookie, ErrorOccurredEventArgs args )
					{  
		    			Message msg = Message.obtain();
		    			msg.what = DOWNLOAD_ERROR;
		    			mHandler.sendMessage(msg);
					}
		    	} );
				mStream.setChannelMask(mChannelBits,mChannelBits);
		      }
		      else
		      {  					  	 
		      		Log.i(TAG, "NO_BACKUP_PERMISIION");
		      		mHandler.sendEmptyMessage(NO_BACKUP_PERMISIION);
		      		PeerStreamRelease();		      
		      		return false;
		      }
    	}
    	return true;
    	
    }
    @Override
    public void PeerNativeObjectRelease()
    {
    	// The stream is released first, then the event object that delivered this call.
    	if (  mStream != null )
		{
			PeerStreamRelease();
	 	}
    	if (  mEvent != null )
		{
			mEvent.release();
			mEvent = null;
	 	}			
    }
 
	@Override
	public PeerStream getStream()
	{
		// Null before any calculate, after a completed download, and after a failed stream setup.
		return mStream;
	}
	@Override
	public void doNotification( Intent Intent )
	{		
		// Forwards the connection extras from the notification intent to the main screen. A
		// missing or empty method falls back to the connectDVR string, and NSender records this
		// screen's short class name.
		Intent intent = new Intent( this, BridaVexActivity.class );
		// CLEAR_TOP with SINGLE_TOP reuses an existing BridaVexActivity, clearing the activities
		// above it, instead of stacking a new one.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		intent.setFlags( flags );
		intent.putExtra( "_id", Intent.getStringExtra( "_id" ) );
		intent.putExtra( "user", Intent.getStringExtra( "user" ) );
		intent.putExtra( "password", Intent.getStringExtra( "password" ) );
		intent.putExtra( "host", Intent.getStringExtra( "host" ) );
		intent.putExtra( "port", Intent.getStringExtra( "port" ) );
		
		String method = Intent.getStringExtra( "method" );
		
		if ( method == null || method.equals( "" ) )
		{
			intent.putExtra( "method", getResources().getString( R.string.connectDVR ) );
		}
		else
		{
			intent.putExtra( "method", method );
		}		
		intent.putExtra( "NSender", this.getComponentName().getShortClassName() );
		intent.putExtra( "NId", Intent.getIntExtra( "NId", -1 ) );		
		startActivity( intent );
	}
    

}
