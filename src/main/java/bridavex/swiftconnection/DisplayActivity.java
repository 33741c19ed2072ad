/*
 * Base activity that holds the peer stream, event worker, preferences and media dispatcher for its
 * subclasses, keeps connect and prepare flags under the activity's own lock, and manages one
 * progress dialog at a time. Work for the UI thread is posted to mHandler through the
 * sendUIMessage overloads, and this class never assigns mHandler itself. Channel labels come
 * either from the application's peer or from string resources chosen by grid size. InitScreenshot
 * reads screenshot settings from a bundled XML asset, creates the target folder, and sets the next
 * file number from the newest file already in it.
 */
package bridavex.swiftconnection;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

public class DisplayActivity extends BaseNotificationActivity
{
	/**
	 * Target of every sendUIMessage overload; it is not assigned in this class, so it must be set
	 * before any send or those calls throw a NullPointerException.
	 */
	protected  Handler mHandler;
	public static final int CHANNELNAME_SET	= 0xa1;
	public static final int PANEL_INIT	= 0xa2;
	public static final int VISUALS_INIT = 4112;

	protected PeerStream mStream;
	protected Event mEvent;
	protected Preference mPreference;
	protected MediaDispatcher mDispatcher;
	boolean mPreparing = false;
	/**
	 * Asset parsed by InitScreenshot.
	 */
	private static final String m_sConfigFileName = "screenshot_config.xml";
	boolean mConnected = false;
	protected static final String TAG = "__DisplayActivity__";

	/**
	 * These are filled from the screenshot XML and stay 0 when their tags are absent.
	 */
	int m_nClickThreshold = 0;
	long m_nPreviousTime = 0;
	int m_nAnimDuration = 0;
	ProgressDialog mProgressDialog;
	ICatchScreenshotConfig m_screenshotConf;
	protected boolean IsConnected()
	{
		return mConnected;
	}
 	/**
 	 * Writes hold the activity's monitor, while IsConnected and Preparing read the flags without
 	 * it.
 	 */
 	protected void SetConnected(boolean bSet)
	{
		synchronized(DisplayActivity.this)
		{
			mConnected = bSet;
		}
	}

	protected boolean Preparing()
	{
		return mPreparing;
	}
	protected void SetPreparing(boolean bSet)
	{
		synchronized(DisplayActivity.this)
		{
			mPreparing = bSet;
		}
	}

	/**
	 * Closes any showing progress dialog so it does not stay on the window once the activity
	 * leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if( mProgressDialog != null && mProgressDialog.isShowing() )
			mProgressDialog.dismiss();
	}

	/**
	 * The base version ignores bHdEnable and always returns true, and the release below does
	 * nothing.
	 */
	public boolean PeerNativeObjectInitialize(boolean bHdEnable)
	{
		return true;
	}

	public void PeerNativeObjectRelease() {}
	/**
	 * Each call builds a new dialog and stores it in mProgressDialog, so DismissDialog and
	 * SetDialogMessage act on the most recent one; a bad resource id or a show failure is only
	 * logged.
	 */
	public void ShowDialog(int msgId)
	{
		try
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(this.getResources().getString(msgId));
			mProgressDialog.show();
		} catch (Exception e)
		{
			Log.e(TAG, "CANNOT SHOW DIALOG");
		}
	}
	public void ShowDialog(int titleId, int msgId)
	{
		try
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(this.getResources().getString(titleId));
			mProgressDialog.setMessage(this.getResources().getString(msgId));
			mProgressDialog.show();
		} catch (Exception e)
		{
			Log.e(TAG, "CANNOT SHOW DIALOG");
		}
	}
	/**
	 * Clearing the field makes repeat calls, and later SetDialogMessage calls, do nothing.
	 */
	public void DismissDialog()
	{
		if( mProgressDialog == null )
			return;
		mProgressDialog.dismiss();
		mProgressDialog = null;
	}
	public void SetDialogMessage(int msgId)
	{
		if( mProgressDialog == null )
			return;
		mProgressDialog.setMessage(this.getResources().getString(msgId));
	}

	/**
	 * The base versions of these layout and touch methods only log, and the int-returning ones
	 * give -1.
	 */
	public void goPTZForUTC()
	{
		Log.i(TAG,"goPTZForUTC, Do Nothing");
	}

	public void gotoNextVisual(int nVisuals, int nChannel)
	{
		Log.i(TAG,"gotoNextVisual, do nothing");
	}

	public void gotoNextVisual(int divide)
	{
		Log.i(TAG,"gotoNextVisual, do nothing");
	}

	public int getNextDivide()
	{
		Log.i(TAG,"getNextDivide, do nothing");
		return -1;
	}

	public int getOnTouchChannel( int xPos, int yPos )
	{
		Log.i(TAG,"getOnTouchChannel, do nothing");
		return -1;
	}

	/**
	 * Returns "" on a null peer, null channels, an unsupported multi, or any exception; for
	 * example multi 1 with ch 5 on a 4-channel peer falls through to the unsupported branch and
	 * yields "".
	 */
	protected String getChannelName( int multi, int ch )
	{
		try
		{
			// return the channel name of the position, otherwise a default name;
			// return "" if channel info is not available
			Peer peer = ((BridaVexApplication)getApplication()).getPeer();
			if( peer == null )
			{
				Log.e(TAG, "[getChannelName] app or peer is NULL");
				return "";
			}

			PeerChannel[] pChannels = peer.getChannels();
			if( pChannels == null )
			{
				Log.e(TAG, "[getChannelName] PeerChannels are NULL");
				return "";
			}

			// In single view a null channel entry falls back to a string resource looked up by
			// name, so ch 3 looks for a string named ch3 in this package.
			if( multi == 1 && pChannels.length > ch )
			{
				PeerChannel selpc = pChannels[ch];
				if( selpc != null)
					return selpc.getName();
				else
					return getString(getResources().getIdentifier("ch" + ch, "string", getPackageName()));
			}
			else if( multi == 4 )
			{
				// Grid labels are found by offsetting the first id, so ch 2 in a 2x2 grid reads
				// _2x2_ch0 + 2; these resource ids must be consecutive.
				return this.getResources().getString(R.string._2x2_ch0 + ch);
			}
			else if( multi == 9 )
			{
				// A 9-channel peer always gets the single 9ch label whatever ch is, and other
				// peers index the 12ch labels.
				if( pChannels.length == 9 )
					return this.getResources().getString(R.string._3x3_9ch_ch0);
				else
					return this.getResources().getString(R.string._3x3_12ch_ch0 + ch);	
			}
			else if( multi == 16 )
			{
				return this.getResources().getString(R.string._4x4_ch0 + ch);
			}
			else
			{
				Log.e(TAG, "[getChannelName]  unsupported multi-divide: " + multi);
			}

		} catch( Exception e )
		{
			e.printStackTrace();
		}
		return "";
	}

	public void sendUIMessage(int nMsgId, int nArg1)
	{
		// Message.obtain reuses a pooled Message, and the message is handled on the thread that
		// owns mHandler.
		Message msg = Message.obtain();
		msg.what = nMsgId;
		msg.arg1 = nArg1;
		mHandler.sendMessage(msg);
	}

	public void sendUIMessage(int nMsgId)
	{
		Message msg = Message.obtain();
		msg.what = nMsgId;
		mHandler.sendMessage(msg);
	}

	public void sendUIMessage(Message msg)
	{
		mHandler.sendMessage(msg);
	}
	public MediaDispatcher getMeidaDispatcher()
	{
		return mDispatcher;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	public Event getEvent()
	{
		return mEvent;
	}

	public Preference getPreference()
	{
		return mPreference;
	}

	public PeerStream getStream()
	{
		return mStream;
	}
	/**
	 * Exceptions of the three caught types are logged and end the method early, leaving any fields
	 * not yet read at their earlier values.
	 */
	protected void InitScreenshot()
	{
		try {
			m_screenshotConf = new ICatchScreenshotConfig();
			AssetManager am = this.getAssets();
			InputStream inputStream = null;
			try
			{
				inputStream = am.open(m_sConfigFileName);
			} catch (IOException e)
			{
				Log.e(TAG, e.getMessage() + " not found");
				inputStream = null;
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding lets the parser detect it from the stream.
			xpp.setInput(inputStream,null);

			int eventType = xpp.getEventType();
			String sCurTag = "";
			// START_TAG records the current element and END_TAG clears it, so whitespace text
			// after a closing tag is not stored under the element that just closed.
			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						sCurTag = xpp.getName();
						break;
					case XmlPullParser.END_TAG:
						sCurTag = "";
						break;
					case XmlPullParser.TEXT:
						if( sCurTag.compareTo("ScreenshotName") == 0 )
						{
							m_screenshotConf.m_sFileName = xpp.getText();
						} else if( sCurTag.compareTo("ScreenshotExt") == 0 )
						{
							m_screenshotConf.m_sFileExt = xpp.getText();
						}else if( sCurTag.compareTo("ScreenshotQual") == 0 )
						{
							m_screenshotConf.m_nFileCompression = Integer.parseInt(xpp.getText());
						} else if( sCurTag.compareTo("ScreenshotDir") == 0 )
						{
							m_screenshotConf.m_sFileDir = xpp.getText();
						}else if( sCurTag.compareTo("ScreenshotSubDir") == 0 )
						{
							m_screenshotConf.m_sFileSubDir = xpp.getText();
						} else if( sCurTag.compareTo("ScreenshotClickThreshold") == 0 )
						{
							m_nClickThreshold = Integer.parseInt(xpp.getText());
						} else if( sCurTag.compareTo("ScreenshotAnimDuration") == 0 )
						{
							m_nAnimDuration = Integer.parseInt(xpp.getText());
						}
						break;
				}
				eventType = xpp.next();
			}
			if (inputStream != null)
				inputStream.close();

			// The directory codes map as follows: Ext is the external storage root, Root is the
			// system root, Data is the data directory, and Pic is this app's external pictures
			// folder; any other value falls back to external storage.
			File storagePath = null;
			if(m_screenshotConf.m_sFileDir.compareTo("Ext") == 0) {
				storagePath = new File(Environment.getExternalStorageDirectory() + "/" + m_screenshotConf.m_sFileSubDir);
			} else if(m_screenshotConf.m_sFileDir.compareTo("Root") == 0) {
				storagePath = new File(Environment.getRootDirectory() + "/" + m_screenshotConf.m_sFileSubDir);
			} else if(m_screenshotConf.m_sFileDir.compareTo("Data") == 0) {
				storagePath = new File(Environment.getDataDirectory() + "/" + m_screenshotConf.m_sFileSubDir);
			} else if(m_screenshotConf.m_sFileDir.compareTo("Pic") == 0) {
				storagePath = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + m_screenshotConf.m_sFileSubDir);
			} else {
				storagePath = new File(Environment.getExternalStorageDirectory() + "/" + m_screenshotConf.m_sFileSubDir);
			}
			storagePath.mkdirs();

			// When the folder cannot be listed, listFiles gives null and the method returns
			// without setting m_nFileNumber.
			File[] list = storagePath.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isFile();
				}
			});

			if (list == null) {
				return;
			}

			// Picks the file with the latest modification time, and on a tie the first file listed
			// is kept.
			long nRecentTime = Long.MIN_VALUE;
			File fileRecent = null;

			for (File f : list) {
				if (f.lastModified() > nRecentTime) {
					nRecentTime = f.lastModified();
					fileRecent = f;
				}
			}

			if (fileRecent != null) {
				String fileName = fileRecent.getName();
				// All digits in the name are joined and incremented, so shot12.jpg gives 13; a
				// name with no digits leaves "" and parseInt throws, which resets the number to 0.
				fileName = fileName.replaceAll("\\D+",""); //only get number
				try {
					m_screenshotConf.m_nFileNumber = Integer.parseInt(fileName);
					m_screenshotConf.m_nFileNumber += 1;
				} catch (Exception e) {
					m_screenshotConf.m_nFileNumber = 0;
					e.printStackTrace();
				}
			}
			else {
				m_screenshotConf.m_nFileNumber = 0;
			}

			return;
		} catch( FileNotFoundException e )
		{
			Log.e(TAG, e.getMessage());
		} catch( XmlPullParserException e )
		{
			Log.e(TAG, e.getMessage());
		} catch( IOException e )
		{
			Log.e(TAG, e.getMessage());
		}

	}
}
