/*
 * Lets the user create or edit one device connection record (name, host, port, user, password,
 * connect method) and writes it through the ContentResolver at the URI the application object
 * supplies, as an insert in add mode (1) or an update of row mId in edit mode (3). The host can be
 * typed, read from a QR scan, or picked from a LAN search. For the search, an AsyncTask sends one
 * WS-Discovery Probe over UDP, parses each XML reply on its background thread and posts matching
 * addresses through m_UIhandler into the list of one shared dialog. Choosing an entry fills the
 * host, default port, user and password and sets the method spinner. Running searches are stopped
 * when the dialog closes, on save, delete or back, and in onDestroy.
 */
package bridavex.swiftconnection;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DVRInformationActivity extends BaseNotificationActivity
{
	protected final static String TAG = "__DVRInformationActivity__";
	/**
	 * Request code for the QR scan; onActivityResult acts only on results carrying it.
	 */
	private final static int REQUEST_QRCODE = 10;
	/**
	 * Identifies the camera permission request so onRequestPermissionsResult can recognise its
	 * answer.
	 */
	private static final int REQUEST_PERMISSION_CODE = 0xE0;
	EditText mName;
	EditText mHost;
	EditText mPort;
	EditText mUser;
	EditText mPassword;
	
	String m_sPortDefault;
	String m_sUserDefault;
	String m_sPasswordDefault;
	Spinner mMethod;
	
	/**
	 * 1 means add and 3 means edit, as read by Load; any other value, including 0 when the
	 * activity starts without extras, makes save neither insert nor update.
	 */
	int mMode;
	/**
	 * Row id of the record being edited, appended to the content URI for update and delete.
	 */
	int mId;
	/**
	 * Message code used by the search task to post a found device to m_UIhandler.
	 */
	public final static int ADD_ITEM = 10;
	AlertDialog mIPDialog;
	
	IPAdapter mIPAdapter;
	/**
	 * Backing rows of the search list; the handler appends to it and each new search clears it.
	 */
	ArrayList<HashMap<String, Object>> mIPName = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Search task for DVR-type devices; the other field searches NetworkVideoTransmitter devices.
	 * Either may be null after the dialog is dismissed.
	 */
	ICatchThreadLanSearchIPSend m_searchIPThreadSend = null;
	ICatchThreadLanSearchIPSend m_searchIPThreadSendIPC = null;

	/**
	 * Replies whose address equals this string are not added to the list.
	 */
	String m_sipv4 = "";
	/**
	 * Runs on the UI thread and receives ICatchIPStruct results from the background search, so the
	 * adapter and its list are only changed here.
	 */
	private Handler m_UIhandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == ADD_ITEM)
            {
	        	Log.d("EditDvrActivity", "Proccess Complete.");
	        	ICatchIPStruct o = (ICatchIPStruct)msg.obj;
	        	// Skips this string's address and any address the adapter reports as a duplicate,
	        	// so repeated replies from one device give one row.
	        	if(!m_sipv4.equals(o.m_sIP) && !mIPAdapter.isDuplicates( o.m_sIP))
	        	{
		        	HashMap<String,Object> map = new HashMap<String,Object>();
		        	// The new row's id is the row count before adding, e.g. 0 for the first device
		        	// found, then 1, so ids follow insertion order.
		        	int nId = mIPAdapter.getCount();
		        	map.put("ipName", o.m_sIP);
		        	map.put("ipPort", o.m_nPort);
		        	map.put("ipType", o.m_sType);
		        	map.put("ipId", nId);
		        	mIPAdapter.addItem(nId);
					mIPName.add(map);
					mIPAdapter.notifyDataSetChanged();
	        	}
        	}
        	super.handleMessage(msg);
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_edit_dvr_info);
        
        m_sPortDefault = getResources().getString(R.string.defaultPort);
        m_sUserDefault = getResources().getString(R.string.defaultUser);
        m_sPasswordDefault = getResources().getString(R.string.defaultPwd);

		// Both search tasks are created before the dialog, but neither runs until a search button
		// calls execute.
		m_searchIPThreadSendIPC =  new ICatchThreadLanSearchIPSend();
		m_searchIPThreadSend =  new ICatchThreadLanSearchIPSend();
        Log.i(TAG, "Start multicast");
		InitLanSearchIPDialog();
        
        // Views must be bound before Load, which writes into them.
        Initialize();
        Bundle extras = getIntent().getExtras();
        // Without extras no mode is loaded and the form stays blank.
        if(extras == null)
            return;
        Load(extras);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        // The flag is cleared before handling so a pending notification is confirmed only once.
        if(mHasNotification)
        {
        	mHasNotification = false;
        	onNotificationConfirm(getIntent(), this);
        }
    }
    
    @Override
    public void onDestroy()
    {
		// The tasks may already be null if the search dialog was dismissed; stopping closes the
		// socket so a blocked receive ends.
		if(m_searchIPThreadSend != null)
		{
			m_searchIPThreadSend.doStopThread();
		}			
		if(m_searchIPThreadSendIPC != null)
		{
			m_searchIPThreadSendIPC.doStopThread();
		}
		
    	super.onDestroy();
    }
     
    /**
     * Puts the given host in place and resets port, user and password to the resource defaults,
     * overwriting anything typed.
     */
    private void setDefaultPortHostPass(String sHost)
    {
    	Log.d(TAG, "host: " + sHost);
    	Log.d(TAG, "port: " + m_sPortDefault);
    	Log.d(TAG, "user: " + m_sUserDefault);
    	// The password value itself is kept out of the log.
    	Log.d(TAG, "password: ***");
    	
    	
    	mHost.setText(sHost);
    	mPort.setText(m_sPortDefault);
    	mUser.setText(m_sUserDefault);
    	mPassword.setText(m_sPasswordDefault);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A scan that returns no data intent, such as a cancelled one, is ignored.
        if (data == null)
            return;

        if (requestCode == REQUEST_QRCODE)
        {
        	// The scanned text is used as the host as is.
        	String sHost = data.getStringExtra("SCAN_RESULT");
        	setDefaultPortHostPass(sHost);
        }
    }
	
	
    public void checkHosts(String subnet) throws IOException
    {
    	for(int i = 1; i < 255; i++){
    		String host=subnet + "." + i;
    		if(InetAddress.getByName(host).isReachable(1000)){
    			System.out.println(host + " is reachable");
    		}
    	}
    }
    /**
     * One dialog serves both the DVR and the IP camera searches; it shows whatever rows the
     * adapter holds when it is opened.
     */
    public void InitLanSearchIPDialog()
    {
    	// The adapter must exist before the builder takes it.
    	InitializeIPLanSearchItem();
        mIPDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.ipsearch)
		.setAdapter(mIPAdapter, null)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The list has no click listener here; the OK button reads the chosen address,
                // port and type back from the adapter.
                String sIP = mIPAdapter.getIPSelection();
                Log.d(TAG, "search IP= " + sIP + ", port= " + mIPAdapter.getPortSelection());

                // The port shown comes from the default resource, not from the port found in the
                // reply.
                setDefaultPortHostPass(sIP);
                	
                String sType = mIPAdapter.getTypeSelection();
                // Any non-empty type other than "DVR" selects spinner position 1, "DVR" position 0.
                // An empty type leaves the spinner unchanged.
                if(sType.length() > 0)
                {
                	if(!sType.equals("DVR"))
                	{
                		mMethod.setSelection(1);
                	}
                	else
                	{
                		mMethod.setSelection(0);
                	}
                }

            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
            	// However the dialog closes (OK, cancel, back), the search ends. The tasks are
            	// nulled after stopping, so the next search creates fresh ones.
            	if(m_searchIPThreadSend != null)
            	{
            		m_searchIPThreadSend.doStopThread();
            		m_searchIPThreadSend.cancel(true);
            		m_searchIPThreadSend = null;
            	}
            	if(m_searchIPThreadSendIPC != null)
            	{
            		m_searchIPThreadSendIPC.doStopThread();
            		m_searchIPThreadSendIPC.cancel(true);
            		m_searchIPThreadSendIPC = null;
            	}
            }
        })
        .create();
    }
    /**
     * Maps the "ipName" value of each row in mIPName to the ip_name view; "ipId" is bound to view
     * id 0.
     */
    private void InitializeIPLanSearchItem()
    {
	 	mIPAdapter = new IPAdapter(this, mIPName, R.layout.listview_row_ip, new String[]{"ipName","ipId"},  new int[]{R.id.ip_name, 0});
    }
    /**
     * Clears the list before the new search so rows from an earlier search do not remain.
     */
    public void doSearchLanDVR(View v)
	{
		Log.d(TAG, "Do Search Lan IP");
		mIPAdapter.clear();
		mIPName.clear();
		mIPAdapter.notifyDataSetChanged();

		// A task nulled by the dialog's dismiss listener is replaced, since an AsyncTask can run
		// only once.
		if(m_searchIPThreadSend == null)
		{
			m_searchIPThreadSend =  new ICatchThreadLanSearchIPSend();
		}
		try
		{
			// "DVR" selects the DVR probe in doInBackground and is also the only reply type the
			// task accepts.
			m_searchIPThreadSend.execute("DVR");
		}
		catch(Exception e)
		{
			// execute throws if this task instance was already started; the error is only printed
			// and the dialog still opens.
			e.printStackTrace();
		}
		Log.d(TAG, "Start multicast");

		if( mIPDialog != null)
		mIPDialog.show();
	  }
    /**
     * Same flow as doSearchLanDVR, but with the second task and the NetworkVideoTransmitter type.
     */
    public void doSearchLanIP(View v)
	{
		Log.d(TAG, "Do Search Lan IP");
		mIPAdapter.clear();
		mIPName.clear();
		mIPAdapter.notifyDataSetChanged();

		if(m_searchIPThreadSendIPC == null)
		{
			m_searchIPThreadSendIPC =  new ICatchThreadLanSearchIPSend();
		}
		try
		{
			// This type string is used both in the probe and as the reply type the task posts.
			m_searchIPThreadSendIPC.execute("NetworkVideoTransmitter");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, "Start multicast");

		if( mIPDialog != null)
		mIPDialog.show();
	  }
    
    protected void Initialize()
    {
        mName  = (EditText)this.findViewById(R.id.text_name);
        mHost  = (EditText)this.findViewById(R.id.text_host);
        mPort  = (EditText)this.findViewById(R.id.text_port);
        mUser  = (EditText)this.findViewById(R.id.text_user);
        mPassword  = (EditText)this.findViewById(R.id.text_password);
        mMethod = (Spinner) this.findViewById(R.id.spinner_connectmethod);

        // Spinner positions follow the device_type array; Load and the search dialog select
        // entries by position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.device_type, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMethod.setAdapter(adapter);

        // Back stops both searches, pauses 500 ms on the UI thread, then returns RESULT_OK without
        // saving.
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		if(m_searchIPThreadSend != null)
        		{
        			m_searchIPThreadSend.doStopThread();
        		}			
        		if(m_searchIPThreadSendIPC != null)
        		{
        			m_searchIPThreadSendIPC.doStopThread();
        		}

        		try
        		{
                	Thread.sleep(500);
        		} 
            	catch(Exception e)
            	{
     			  e.printStackTrace();
     		    }
                
                setResult(RESULT_OK);
                finish();
            }
        });
        
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// An empty port is filled with the default before the check, so only host and user
            	// are required.
            	if (mPort.getText().toString().length() == 0)
            	{
            		mPort.setText(m_sPortDefault);
            	}

                // Empty host or user shows an error and keeps the activity open with nothing
                // written.
                if ((mHost.getText().toString().length() == 0) || (mUser.getText().toString().length() == 0))
                {
                    Alert();
                    return;
                }

                Intent intent = new Intent();
                // The result code is the mode, so the caller receives 1 after an add and 3 after
                // an edit.
                setResult(mMode, intent);

                Uri uri = ((BridaVexApplication)getApplication()).getURI();
                if(mMode == 1)
                {
                    ContentResolver registry = getContentResolver();
                    registry.insert(uri, GenDateBaseContentItem(Save()));
                }
                else if(mMode == 3)
                {
                    // In edit mode the update targets the single row addressed by mId.
                    uri = ContentUris.withAppendedId(uri, mId);
                    ContentResolver registry = getContentResolver();
                    registry.update(uri, GenDateBaseContentItem(Save()), null, null);
                }
        		if(m_searchIPThreadSend != null)
        		{
        			m_searchIPThreadSend.doStopThread();
        		}			
        		if(m_searchIPThreadSendIPC != null)
        		{
        			m_searchIPThreadSendIPC.doStopThread();
        		}
        		finish();
            }
        });

        // Delete asks for confirmation first; cancel only closes the prompt.
        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                new AlertDialog.Builder(v.getContext())
                    .setMessage(R.string.confirmDeleteRecord)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            Uri uri = ((BridaVexApplication)getApplication()).getURI();
                            uri = ContentUris.withAppendedId(uri, mId);
                            // Removes row mId and reports result code 2 to the caller.
                            getContentResolver().delete(uri, null, null);
                            setResult(2);
                    		if(m_searchIPThreadSend != null)
                    		{
                    			m_searchIPThreadSend.doStopThread();
                    		}			
                    		if(m_searchIPThreadSendIPC != null)
                    		{
                    			m_searchIPThreadSendIPC.doStopThread();
                    		}
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
                return;
            }
        });
        

        // Clears the text fields only; the method spinner keeps its selection.
        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mName.setText("");
                mHost.setText("");
                mPort.setText("");
                mUser.setText("");
                mPassword.setText("");
            }
        });

        findViewById(R.id.button_qrcode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without camera permission, the request is made and the scan continues in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(DVRInformationActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(DVRInformationActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
                }
                else
                {
                    gotoCameraActivity();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSION_CODE) // If request is cancelled, the result arrays are empty.
        {
            // permissions is checked for entries before grantResults[0] is read.
            if ((permissions.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                gotoCameraActivity();
            }
        }
    }

    /**
     * Builds an implicit intent whose action is the app's package name plus the zxing scan action,
     * asking for QR mode; the text comes back in onActivityResult under REQUEST_QRCODE.
     */
    private void gotoCameraActivity()
    {
        String packageName = getPackageName();
        String action  = packageName + ".com.google.zxing.client.android.SCAN";
        Intent intent =  new Intent(action);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, REQUEST_QRCODE);
    }

    /**
     * Sets up the form for the mode in the extras; any mode other than 1 or 3 leaves the form
     * unchanged.
     */
    protected void Load(Bundle data)
    {
        mMode = data.getInt("mode");
        switch(mMode)
        {
            case 1:
            {
                ((TextView)this.findViewById(R.id.title)).setText(R.string._new);
                // A new record has no row to delete.
                findViewById(R.id.button_delete).setVisibility(View.GONE);	// hide delete button
            }
            break;

            case 3:
            {
                mId = data.getInt("_id");
                mName.setText(data.getString("name"));
                mHost.setText(data.getString("host"));
                mPort.setText(data.getString("port"));
                mUser.setText(data.getString("user"));
                mPassword.setText(data.getString("password"));
                // DVR is the fallback; only DVR or ONVIF from the stored method replace it, and
                // the resulting id is used directly as the spinner position.
                int nctId = DeviceType.DVR.getId();
                String sMethod = null;
                try
                {
                    sMethod = data.getString("method");
                    if(sMethod != null && sMethod.length() != 0)
                    {
                        DeviceType deviceType = DeviceType.fromString(sMethod);
                        switch (deviceType)
                        {
                            case DVR:
                            case ONVIF:
                                nctId = deviceType.getId();
                                break;

                            default:
                                break;
                        }
                    }
                }
                catch (NullPointerException e)
                {
                    // A NullPointerException from the method lookup leaves the DVR default in
                    // place.
                    Log.e(TAG, "[Load] NullPointerException, sMethod= " +  sMethod);
                }
                mMethod.setSelection(nctId);
                ((TextView)this.findViewById(R.id.title)).setText(R.string.edit);
            }
            break;

            default:
            break;
        }
    }
    
    /**
     * Collects the form into a Bundle whose keys match the database columns GenDateBaseContentItem
     * writes.
     */
    protected Bundle Save()
    {
        Bundle data = new Bundle();

        data.putString("name",      mName.getText().toString());
        data.putString("host",      mHost.getText().toString());
        data.putString("port",      mPort.getText().toString());
        data.putString("user",      mUser.getText().toString());
        data.putString("password",  mPassword.getText().toString());
        Log.d(TAG, "..................= "  + mMethod.getSelectedItem().toString());
        // Stores the spinner's display text as the method, not its position.
        data.putString("method",    mMethod.getSelectedItem().toString() );
        // The uuid is always stored empty from this form.
        data.putString("uuid","");

        return data;
    }

    protected void Alert()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(R.string.error));
        alert.setMessage(this.getResources().getString(R.string.msg_empty_dvr_info_field));

        alert.setNeutralButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Copies the seven keys from Save into ContentValues under the same column names.
     */
    protected ContentValues GenDateBaseContentItem(Bundle data)
    {
        ContentValues item = new ContentValues();
        item.put("name",      data.getString("name"));
        item.put("host",      data.getString("host"));
        item.put("port",      data.getString("port"));
        item.put("user",      data.getString("user"));
        item.put("password",  data.getString("password"));
        item.put("method",    data.getString("method"));
        item.put("uuid",      data.getString("uuid"));

        return item;
    }
    
    public void doNotification(Intent intent)
    {
        Intent connectActivity = new Intent(this, BridaVexActivity.class);
        // With these flags an existing BridaVexActivity is brought to the front and the activities
        // above it closed, instead of a new one being stacked.
        connectActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        connectActivity.putExtra("_id",         intent.getStringExtra("_id"));
        connectActivity.putExtra("user",        intent.getStringExtra("user"));
        connectActivity.putExtra("password",    intent.getStringExtra("password"));
        connectActivity.putExtra("host",        intent.getStringExtra("host"));
        connectActivity.putExtra("port",        intent.getStringExtra("port"));
        
        String sMethod = intent.getStringExtra("method");
        // A null or empty method becomes the connectDVR string.
        if(sMethod == null || sMethod.equals(""))
            connectActivity.putExtra("method", getResources().getString(R.string.connectDVR));
        else 
        	connectActivity.putExtra("method", sMethod);
        
        connectActivity.putExtra("NSender",     getComponentName().getShortClassName());
        // -1 is passed when the notification carries no NId.
        connectActivity.putExtra("NId", intent.getIntExtra("NId", -1));

        startActivity(connectActivity);
    }
    
    /**
     * Carries one reply from the background thread to m_UIhandler; an empty address, port -1 and
     * type "NONE" mean the reply matched nothing.
     */
    private class ICatchIPStruct
    {
    	public String m_sIP;
    	public int m_nPort;
    	public String m_sType;
    	ICatchIPStruct(String sIP, int nPort, String sType)
    	{
    		m_sIP = sIP;
    		m_nPort = nPort;
    		m_sType = sType;
    	}
    }
    
    /**
     * Each instance binds one UDP socket, sends one Probe and then receives replies until stopped
     * or until the receive timeout ends the loop.
     */
    class ICatchThreadLanSearchIPSend extends AsyncTask<String, Void, Boolean>
	{
    	/**
    	 * 5*60*1000 = 300000 ms, so the task stops itself after five minutes without a reply.
    	 */
    	public final int m_nTimeout = 5*60*1000; // milli sec
		/**
		 * Set by doStopThread from the UI thread and checked by the receive loop before and after
		 * each receive.
		 */
		public Boolean m_bStopThread = false;
		DatagramSocket m_udpSocket = null;
		
		/**
		 * Namespaces of the SOAP envelope, WS-Addressing and WS-Discovery used in the probe;
		 * m_sProbe is the Probe action URI.
		 */
		final String m_sEnv = "http://www.w3.org/2003/05/soap-envelope";
		final String m_sWsaAddr = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
		final String m_sWsdd = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
		final String m_sProbe = m_sWsdd + "/Probe";
		/**
		 * The DVR probe binds prefix "i" to m_sDVRURL; camera replies are matched under prefix
		 * "dn" or "dn2" bound to m_sIPCURL.
		 */
		final String m_sDVRPrefix = "i";
		final String m_sIPCPrefix = "dn";
		final String m_sIPCPrefix2 = "dn2";
		final String m_sDVRURL = "http://i-dvr.net";
		final String m_sIPCURL = "http://www.onvif.org/ver10/network/wsdl";
		
		ICatchThreadLanSearchIPSend()
		{

		}
		
		/**
		 * Closing the socket makes a blocked receive throw, which ends doInBackground through its
		 * catch; the flag also stops a loop that is between receives.
		 */
		public void doStopThread()
		{
	          try
	          {
	            Log.i(TAG, "doStopThread ICatchThreadLanSearchIPSend");
	        	  if(m_udpSocket != null && !m_udpSocket.isClosed())
	        		  m_udpSocket.close();

	        	  m_bStopThread = true;
	          }
	          catch(Exception e)
	          {
	        	  e.printStackTrace();
	          }			
		}
		
		/**
		 * Reads one reply, sets its type from the namespaces declared on Envelope, and returns
		 * host and port from the first text inside XAddrs once a type is known.
		 */
		private ICatchIPStruct ParseDiscoveryIsItDVR(String sMessage, String sIP)
		{
	      int event;
	      String sType = "";
	      boolean bValidXML = false;
	      String sTag = "";

	      try
	      {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();;
	        // With namespaces on, getName gives local names, so "Envelope" and "XAddrs" match
	        // whatever prefix the reply uses.
	        factory.setNamespaceAware(true);
	        XmlPullParser parser = factory.newPullParser();
	        parser.setInput(new StringReader(sMessage));

	          event = parser.getEventType();
	          while (event != XmlPullParser.END_DOCUMENT) {
	            if(event == XmlPullParser.START_DOCUMENT)
	            {
	              Log.i("Start document ", "start");
	            }
	            else if(event == XmlPullParser.END_DOCUMENT)
	            {
	              Log.i("End document ", "end");
	            }
	            else if(event == XmlPullParser.START_TAG)
	            {
	              Log.i("Start tag ", parser.getName());
	              sTag = parser.getName();
	              // If a reply declares both namespaces, the camera check runs second and its type
	              // wins.
	              if(sTag.compareTo("Envelope") == 0)
	              {
	            	  // DVR namespace
	            	  String sURL = parser.getNamespace(m_sDVRPrefix);
	            	  if(sURL != null && !sURL.isEmpty())
	            	  {
	            		  if(sURL.equals(m_sDVRURL))
	            		  {
	            			  sType = "DVR";
	            			  bValidXML = true;
	            		  }
	            	  }
	            	//www.onvif.org/ver10/network/wsdl
	            	  sURL = parser.getNamespace(m_sIPCPrefix);
	            	  if(sURL == null || sURL.isEmpty())
	            	  {
	            		  sURL = parser.getNamespace(m_sIPCPrefix2);
	            	  }
	            	  if(sURL != null && !sURL.isEmpty())
	            	  {
	            		  if(sURL.equals(m_sIPCURL))
	            		  {
	            			  sType = "NetworkVideoTransmitter";
	            			  bValidXML = true;
	            		  }
	            	  }
	              }
	            }
	            else if(event == XmlPullParser.END_TAG)
	            {
	              Log.i("End tag ", parser.getName());
	              // Resetting the tag means only text directly inside XAddrs, before any nested
	              // end tag, is read as the address.
	              sTag = "";
	            }
	            else if(event == XmlPullParser.TEXT)
	            {
	              Log.i("Content ", parser.getText());
	              if(sTag.compareTo("XAddrs") == 0 && bValidXML)
	              {
	                  // If the text is not one valid URL, the constructor throws and the catch
	                  // below takes over.
	                  URL url = new URL(parser.getText());
	                  // an address without a port uses its scheme's (80 for http)
	                  return new ICatchIPStruct(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort(), sType);
	              }
	            }
	            event = parser.next();
	          }
	      }
	      catch(Exception e)
	      { 
	    	  e.printStackTrace(); 
	      }
	      // A camera reply whose XAddrs could not be read falls back to the sender's address on
	      // port 80; a DVR reply in that case is dropped.
	      if (bValidXML && sType.equals("NetworkVideoTransmitter"))
	      {
	          return new ICatchIPStruct(sIP, 80, "NetworkVideoTransmitter");
	      }
	      return new ICatchIPStruct("", -1, "NONE");
		}
		
		@Override
		protected Boolean doInBackground(String ... params)
		{
				Log.i(TAG, "Start multicast UDP inside thread");
				try
				{
					// Binds local UDP port 3702, the WS-Discovery port, and receives replies on
					// the same socket that sends.
					m_udpSocket = new DatagramSocket(3702);
			         
					byte[] array = new byte[16384];
					String sprefix = m_sIPCPrefix;
					if(params[0].equals("DVR"))
						sprefix = m_sDVRPrefix;
					String sURL = params[0];
					if(params[0].equals("DVR"))
						sURL = m_sDVRURL;
					// the prefix is bound to the namespace of the searched kind
					String sNamespace = params[0].equals("DVR") ? m_sDVRURL : m_sIPCURL;
					StringBuilder sb =  new StringBuilder();
					sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
					sb.append("<soap-env:Envelope xmlns:soap-env=\"" + m_sEnv + "\" xmlns:wsa=\"" + m_sWsaAddr + "\" xmlns:wsdd=\"" + m_sWsdd +"\"");
					sb.append(" xmlns:" + sprefix + "=\"" + sNamespace + "\"><soap-env:Header>");
					sb.append("<wsa:Action>" + m_sProbe  + "</wsa:Action>");
					// A fresh random MessageID is used for every probe.
					sb.append("<wsa:MessageID>uuid:" + UUID.randomUUID().toString() +  "</wsa:MessageID>");
					sb.append("<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To></soap-env:Header>");
					sb.append("<soap-env:Body><wsdd:Probe><wsdd:Types>" + sprefix + ":" + sURL + "</wsdd:Types>");
					sb.append("<wsdd:Scopes></wsdd:Scopes></wsdd:Probe></soap-env:Body></soap-env:Envelope>");
					String sMessage = sb.toString();
					
					byte[] buf = sMessage.getBytes();
					// The destination comes from AppUtility.getLanSearchTarget; only this single
					// probe is sent.
					DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, AppUtility.getLanSearchTarget(DVRInformationActivity.this));
					DatagramPacket rec = new DatagramPacket(array, array.length);
					m_udpSocket.setBroadcast(true);
					m_udpSocket.setReuseAddress(true);
					m_udpSocket.send(sendPacket);
					// The timeout is set after sending and applies to each receive; when it
					// expires, the SocketTimeoutException is caught below and the socket closed.
					m_udpSocket.setSoTimeout(m_nTimeout);

					while(!m_bStopThread)
					{
		                // receive shrinks the packet length to the last datagram, so it is reset
		                // to the full 16384 bytes each time or longer replies would be cut.
		                rec.setLength(array.length);
		                m_udpSocket.receive(rec);
		                String response = new String(rec.getData(), 0, rec.getLength());
		                Log.i(TAG, "recv udp " + params[0] + " from=" + rec.getAddress() + " port " + rec.getPort());
		                // A stop requested during the receive discards the reply just read.
		                if(m_bStopThread)
		                {
		                	break;
		                }		                
	                	if(response.length() > 0)
	                	{
	                		// substring(1) drops the leading "/" that InetAddress.toString puts
	                		// before the address when no host name is known.
	                		ICatchIPStruct o = ParseDiscoveryIsItDVR(response, rec.getAddress().toString().substring(1));
	                		// Replies without a usable address (port -1) are dropped here. Only
	                		// replies whose type matches the searched type are posted to the UI
	                		// thread.
	                		if(o.m_sIP != null && !o.m_sIP.equals("")
	                		&& o.m_nPort != -1
	                		&& o.m_sType.equals(params[0]))
	                		{
		                		Message msg = m_UIhandler.obtainMessage();
		                		msg.what = ADD_ITEM;
		                		msg.obj = o;
		                		// The struct is handed to the UI thread, which alone touches the
		                		// adapter.
		                		m_UIhandler.sendMessage(msg);
	                		}
	                	}
					}
	                
					if (m_udpSocket != null && !m_udpSocket.isClosed())
						m_udpSocket.close();
					Log.i(TAG, "send Thread closed");
				}
				catch(Exception e)
				{
					// Socket errors, timeouts and the close done by doStopThread all end here.
					Log.e(TAG, "ERROR " + e.toString());
				    	if (m_udpSocket != null && !m_udpSocket.isClosed())
				    		m_udpSocket.close();
				}
				// The result is always null; nothing reads it.
				return  null;
		}
	}
}
