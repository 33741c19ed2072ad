package bridavex.swiftconnection;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.dvr.DVR;
import bridavex.swiftconnection.p2p.IP2PApi;
import bridavex.swiftconnection.p2p.P2PApi;
import bridavex.swiftconnection.p2p.P2PRobot;
import bridavex.swiftconnection.push.PushMan;
import bridavex.swiftconnection.push.PushRobot;
import bridavex.swiftconnection.push.PushType;

/**
 * Fields such as mEvent, mHandler, mStream, mDispatcher, mPreference and mPeer, and methods such
 * as Preparing, SetPreparing and DismissDialog, are not declared here, so they come from
 * DisplayActivity or a class above it. This class sets them up and reads them throughout.
 */
public class BridaVexActivity extends DisplayActivity {
    static {
        // The static block runs once, when the class is first initialized and before any onCreate,
        // so the native peer and tunnel classes can call into these libraries. If a library is
        // missing, System.loadLibrary throws UnsatisfiedLinkError and the activity class cannot
        // load at all.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("P2PTunnelAPIs");
        System.loadLibrary("peersdk-jni");
    }
    /*application*/
    BridaVexApplication mApp; 
    /*define Tag*/
    public static final String TAG = "__BridaVexActivity__";
    /*permission*/
    protected static final int REQUEST_PERMISSION_RECORD_AUDIO = 170;
    /*stream active*/
    int mStreamActive = 0;
    /*audio  */
    AudioRender mAudioRender = null;
    /*glview*/
    GLPanel mGLView = null;
    /*pop up windows*/
    PopupWindow1x1Channel m1x1PopupLand; 
    /**
     * InitializePopupExceptControl creates the popups only when they are null, and
     * ReInitializePopupRelatedDVR sets most of them back to null. Each new connection therefore
     * rebuilds them with the new device's channel count.
     */
    PopupWindow1x1Channel m1x1PopupPort; 
    PopupWindow2x2Channels m2x2PopupLand; 
    PopupWindow2x2Channels m2x2PopupPort;
    PopupWindow3x3Channels m3x3Popup;
    PopupWindow4x4Channels m4x4Popup;
    PopupWindowControl mControlPopup;
    PopupWindowSearch mSearchPopup;
    PopupWindowStream mStreamPopup;
    PopupWindowStatus mStatusPopupPort;
    PopupWindowStatus mStatusPopupLand;
    PopupWindowRelayStatus mRelayStatusPopup;
    /*push notifi*/
    boolean mIsPushNotificationSupported = false;
    /**
     * Set after a successful connect from the peer's answer, flipped by EnableNotification, and
     * cleared by ReInitializePopupRelatedDVR at the start of every DoConnect.
     */
    boolean mIsPushNotificationRegistered = false;
    /*PERMISSION_SEND_RELAY_CONTROL*/
    boolean mHasRelayPemission = false;
    /*virtual control */
    boolean mIsVirtualControlSupported = false;
    /*push scheduling*/
    boolean mIsPushSchudulingSupported = false;
    /*advanced relay*/
    boolean mIsAdvanceRelayControlSupported = false;
    /*push*/
    PushMan pushMan;
    /*peer error*/
    boolean mPeerError = false;
    /*ADPCM Audio Encoder */
    ADPCMAudioEncoder AAE;
    /*play music*/
    boolean isplaymusic = false;
    /**
     * The connection bundle kept by the first pass of DoConnect. The second pass, gotoNextVisual,
     * InitializePanel and AlertWhenDeviceWantToChangeConnectionMethod read its method and _id. For
     * a P2P link the connect handler overwrites its host and port with the local tunnel endpoint.
     */
    private Bundle m_Bundle;
    /*two way start flag*/
    boolean m_bTwoWayActive = false;

    /**
     * The values 192–197, 208, 0xf0 and 0xf1 are what mHandler switches on. NOTIFICATION_PLAY and
     * NOTIFICATION_LIVE also travel as arg1 of PEER_CREATE_AND_CONNECT to say what to do once the
     * connection is up.
     */
    protected static final int GOTO_LOGINPAGE = 208;
    protected static final int HANDLE_EVENT_VLOSS = 192;
    protected static final int HANDLE_EVENT_MOTION = 193;
    protected static final int HANDLE_STREAM_SETACTIVE = 194;
    protected static final int NOTIFICATION_PLAY = 195;
    protected static final int NOTIFICATION_LIVE = 196;
    protected static final int NOTIFICATION_VIEW_UPDATE = 197;
    /**
     * HAVE_PLAYBACK and DONT_HAVE_PLAYBACK make mHandler open playback or live view for the
     * notification bundle kept in m_bBundle.
     */
    protected static final int DONT_HAVE_PLAYBACK = 0xf1;
    protected static final int HAVE_PLAYBACK = 0xf0;
    String m_sAppName = "";
    /**
     * Worked out again on every connect from the shape of the host. When it is true, onResume does
     * not act on NReconnect, and asycReleaseResource does not clear the channel mask before
     * releasing.
     */
    private boolean m_isP2PConnection = false;
    /**
     * Created once by InitializeP2P and then reused. The P2P type picked on the first P2P connect
     * stays in force for later connects made by the same activity.
     */
    private P2PRobot m_p2pRobot = null;
    /**
     * Keeps a second ASYC_RELESE_RESOURCE from being posted while one is still running. onResume
     * and asycReleaseResourceDone clear it.
     */
    private boolean m_asycReleasing = false;
    /**
     * Filled by doNotification for type-3 notifications; read when mHandler gets HAVE_PLAYBACK or
     * DONT_HAVE_PLAYBACK.
     */
    Bundle m_bBundle;
    /**
     * Records which of the two status buttons is showing, so InitializePanel can restore that
     * state after the layout is inflated again.
     */
    private boolean m_statusIconNormal = true;
    /**
     * The notification type saved with m_Bundle on the first pass of DoConnect, so
     * checkConnectionStatus can pass it on to the second pass.
     */
    private int m_nNotif;
    /**
     * When it is set, the next configuration change clears it and hands screen orientation back to
     * the sensor.
     */
    boolean m_bFromZoomMode = false;
    /*for m_debuginfo*/
    String m_debuginfo = "";
    /*for pause*/
    private boolean m_bIsTempPaused = false;
    /* set once the mobile network alert is confirmed */
    private boolean m_bIsInit=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any dialog left over from an earlier instance is dismissed before the layout is set.
        DismissDialog();
        setContentView(R.layout.main);
        mApp = (BridaVexApplication) this.getApplication();
        // The preference object belongs to the application, so channel masks, divide and visual id
        // carry over between activity instances until ReInitialize replaces it.
        mPreference = mApp.getPreference();
        m_sAppName = getResources().getString(R.string.appName);

        // The push type comes from an integer resource. NewInstance may return null, which is why
        // every later use of pushMan checks for null first.
        pushMan = PushRobot.NewInstance(this, PushType.fromInteger(getResources().getInteger(R.integer.pushType)));
        if (pushMan != null) {
            pushMan.register();
        }

        // This has to come after setContentView, because InitialGLView looks up the glpanel view
        // in the layout that was just inflated.
        InitialGLView();
        /* action bar */
        InitializeActionBar();

        // mHandler must exist before the Event handler and the listeners start posting UI messages
        // to it.
        InitialzeAndHandleMessage(this);

        // Sets mStreamActive from the initialStreamQuality resource, or 0 if reading the resource
        // throws. InitializePanel uses it to choose which stream button is visible.
        InitializeStreamConfig();

        InitialzeEvent();

        InitScreenshot();

        // A false value means the mobile-data alert in checkConnectionStatus is shown on the next
        // connect.
        m_bIsInit=false;
        // The encoder made here is started by Twoway_Send and stopped by Twoway_Stop, and stopped
        // again in onDestroy when the application is exiting.
        AAE = new ADPCMAudioEncoder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed activity may start a new release, even if an earlier one was cut short by
        // leaving the screen.
        m_asycReleasing = false;
        // Every resume resets the flag, so a connect started from here shows the mobile-data alert
        // again when Wi-Fi is off.
        m_bIsInit=false;
        Intent in = getIntent();
        if (in == null) {
            Log.e(TAG, "[onResume] intent is NULL");
            return;
        }
       // Resumes audio only if it was playing before the pause (AUDIO_PLAY sets isplaymusic,
       // AUDIO_PAUSE clears it).
       try {
        // isplaymusic is set by AUDIO_PLAY and cleared by AUDIO_PAUSE, so audio restarts only if
        // the user had it on. Exceptions from play are swallowed.
        if (mAudioRender != null && true == isplaymusic) {
            mAudioRender.play();
        }
       } catch (Exception e) {
       }
        try {
            BridaVexApplication app = (BridaVexApplication) this.getApplication();
            // After the application reports an error, and also whenever no handler exists yet, a
            // fresh Event handler is built before any message is sent to mEvent below.
            if (app.m_bErrOccurred) // Error occurred
            {
                app.m_bErrOccurred = false;
                InitialzeEvent();
            } else if (mEvent == null) {
                InitialzeEvent();
            }
            // NId defaults to -1 when the extra is absent. Negative values take the custom-pane
            // branch; zero and above take the notification branch.
            int nId = in.getIntExtra("NId", -1);
            Log.i(TAG, "NId=" + nId);
            // GOTO_LOGINPAGE is only posted here. The rest of onResume still runs, so a reconnect
            // or mask message may be sent in the same pass.
            if (in.getBooleanExtra("NFinish", false)) {
                if (mHasNotification) {
                    // Finish my activity
                    Log.w(TAG, "Finish application due to peer error!!!!!!!!!!!!");
                    SetGotoLoginPage(false);
                    mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
                }
            }
            if (0 > nId) { // From custom pane
                // A reconnect request is ignored while the current link is P2P.
                if (in.getBooleanExtra("NReconnect", false) && !m_isP2PConnection) { // Reconnect
                    SetPreparing(true);
                    Log.d(TAG, "[onResume] rc:reconnect");
                    DoConnect(in.getExtras(), in.getIntExtra("NType", 0), false);
                } else if (in.getBooleanExtra("NPeerError", false)) {
                    if (in.getBooleanExtra("NlCoud", false)) {
                        if (mApp.m_bConnected && !Preparing())
                            onNotificationConfirm(in, this);
                    } else {
                        Log.d(TAG, "[onResume] rc:error");
                        SetPreparing(true);
                        DoConnect(in.getExtras(), in.getIntExtra("NType", 0), false);
                    }
                } else {
                    // The stream is gone but a bundle is known and no connect is running, so the
                    // device is connected again. The mask message below is sent in either case;
                    // its handler waits up to two seconds for a stream.
                    if (null == mApp.mStream && null != m_Bundle && !Preparing()) {
                        Log.d(TAG, "[onResume] rc:stream_null");
                        SetPreparing(true);
                        DoConnect(in.getExtras(), in.getIntExtra("NType", 0), false);
                    }
                    // Re-applies the saved channel masks that onPause cleared through
                    // PEERSTREAM_PAUSE.
                    Message msg = Message.obtain();
                    msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
                    msg.arg1 = mPreference.getVideoChbits();
                    msg.arg2 = mPreference.getAudioChBits();
                    mEvent.sendMessage(msg);
                    Log.w(TAG, "[onResume] Normal connect, has no notification");
                }
            } else {//Re-activity
                SetGotoLoginPage(false);
                // An intent relaunched from the recent-tasks list carries its old extras.
                // Returning here keeps them from starting a connect or replaying the notification.
                if ((in.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    return;
                }
                String sender = in.getStringExtra("NSender"); // the is string extra, not boolean extra
                Peer peer = app.getPeer();
                // With no peer yet, the connect is tagged as type 3, so PEER_CREATE_AND_CONNECT
                // forwards the bundle as NOTIFICATION_PLAY once the peer is up.
                if (null == peer) {
                    Log.d(TAG, "[onResume] rc:notification");
                    SetPreparing(true);
                    DoConnect(in.getExtras(), 3, false);
                } else {
                    // The shown channels again, whatever the answer (PEERSTREAM_PAUSE cleared them)
                    mEvent.sendMessage(Message.obtain(null, Event.PEERSTREAM_SET_CHANNELS_MASK, mPreference.getVideoChbits(), mPreference.getAudioChBits()));
                    // A non-empty NSender sends the intent through doNotification, which decides
                    // whether to reconnect or to act on the current connection.
                    if (null != sender && 0 < sender.length()) {
                        Log.d(TAG, "[onResume] doNotification");
                        doNotification(in);
                    } else {
                        if (mApp.m_bConnected && !Preparing()) { // For notification
                            Log.d(TAG, "[onResume] onNotificationConfirm");
                            onNotificationConfirm(in, this);
                        }
                        // Clear the handled intent
                        setIntent(new Intent());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    int getCurrentChbits() {
        return mPreference.getVideoChbits();
    }

    int getCurrentDivide() {
        return mPreference.getDivide();
    }

    int getCurrentVisualID() {
        return mPreference.getVisualID();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        DismissDialog();
        // A peer error closes the screen instead of moving on. Otherwise a pending request to
        // leave, stored on the application, is carried out here and then cleared.
        if (mPeerError) {
            finish();
        } else if (GetGotoLoginPage()) {
            SetGotoLoginPage(false);
            mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause]");
        super.onPause();
        if (mEvent != null) {
            // PEERSTREAM_PAUSE pauses the stream and sets both masks to zero. onResume restores
            // them from the preference through PEERSTREAM_SET_CHANNELS_MASK.
            mEvent.sendEmptyMessage(Event.PEERSTREAM_PAUSE);
        }
        // Two-way audio is ended when the screen is left, so m_bTwoWayActive is false again before
        // the user returns.
        if (mStreamPopup != null && m_bTwoWayActive) {
            mStreamPopup.DoTwoWayStop(BridaVexActivity.this);
        }

        if (mAudioRender != null) {
            mAudioRender.pause();
        }
        if (null != mGLView) {
            mGLView.OnAppPaused();
        }
    }

    /**
     * Disconnects at most once a session: m_bIsTempPaused blocks repeat calls until the next
     * connect. Nothing happens while the application forces the connection to stay up.
     */
    public void DoDeleteIfNeeded() {

        // Called at the end of asycReleaseResource. m_bIsTempPaused is cleared again when the next
        // connect succeeds.
        if (null != mApp.getPeer() && false == m_bIsTempPaused) {
            if (!mApp.m_bForceNoDisconnect) {
                PeerDisconnect();
                m_bIsTempPaused = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApp = (BridaVexApplication) this.getApplication();
        // The push registration is dropped on every destroy, including one caused by a
        // configuration change, and registered again in the next onCreate.
        if (null != pushMan) {
            pushMan.unregister();
        }
        // Native resources are freed only when the application is exiting. Otherwise the peer kept
        // on the application is left as it is for the next activity instance.
        if (mApp.isExit()) {

        	try {
	            if (mStream != null) {
	                // Clearing both masks before releasing stops frame delivery while the stream
	                // is torn down. Exceptions here are only logged, so the release steps below
	                // still run.
	                mStream.setChannelMask(0, 0);
	            }
        	} catch (Exception e) {
                e.printStackTrace();
            }
            if (m_p2pRobot != null) {
                m_p2pRobot.tunnelDestroy();
            }
            if (mEvent != null) {
                // The Event object disposes the peer along with itself and is set to null, so any
                // later mEvent use must expect null.
                mEvent.DisposePeerAndSelf();
                mEvent = null;
            }
            PeerNativeObjectRelease();
            AAE.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // With no connection and no connect running there is nothing to release, so the
        // application is told to go to the login page and the default back action runs.
        if (!mApp.m_bConnected && !Preparing()) {
            mApp.setGotoLoginPage(true);
            super.onBackPressed();
        } else {
            // If the action bar's home button exists, back does what the home button does: it
            // shows progress and posts one asynchronous release, unless a release is already
            // running.
            ImageButton imgButton = (ImageButton) findViewById(R.id.button_home);
            if (imgButton != null) {
                if (m_asycReleasing) {
                    Log.i(TAG, "Asyc releasing.......");
                } else {
                    mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                    resetDebugInfo();
                    m_asycReleasing = true;
                    mEvent.sendEmptyMessage(Event.ASYC_RELESE_RESOURCE);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result from TabsActivity (request code 1 in gotoLoginPage) carries the chosen
        // device's bundle. The request code is not checked; any OK result with extras starts a
        // connect.
        if (data != null && data.getExtras() != null) {
            if (RESULT_OK == resultCode) {

                Log.i(TAG, "[onActivityResult] rc= " + data.getIntExtra("NType", 0));
                SetPreparing(true);
                // SetPreparing(true) is set before DoConnect, so onResume and doNotification do
                // not start a second connect while this one is pending.
                DoConnect(data.getExtras(), data.getIntExtra("NType", 0), false);
            } else {
                Log.e(TAG, "[onActivityResult] result code is not ok");
            }
        } else {
            Log.e(TAG, "[onActivityResult] intent is null");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "[onConfigurationChanged]");

        try {
            // The layout is inflated again for the new configuration. InitialGLView keeps the
            // zoomable setting from the old GL panel, and both action-bar listeners are set up
            // again on the new views.
            setContentView(R.layout.main);
            InitialGLView();
            InitializeActionBar();
            Peer peer = mApp.getPeer();
            if (null == peer) {
                Log.e(TAG, "[onConfigurationChanged] NO PEER !!!!");
                return;
            }
            // The panel and channel name are rebuilt through mHandler only when a peer exists. The
            // popups are kept and only dismissed, because InitializePopupExceptControl does not
            // recreate non-null ones.
            mHandler.sendEmptyMessage(PANEL_INIT);
            mHandler.sendEmptyMessage(CHANNELNAME_SET);
            if (m_bFromZoomMode) {
                m_bFromZoomMode = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } catch (Exception e) {
            Log.e(TAG, "init main entering catch");
            e.printStackTrace();
            // Any failure while rebuilding the views sends the user to TabsActivity.
            gotoLoginPage();
        }
    }

    private void InitialGLView() {

        // The old panel's zoom state is read before findViewById replaces the reference. On the
        // first call mGLView is null, so zoom starts disabled.
        boolean zoomable = mGLView != null && mGLView.isZoomable();
        mGLView = (GLPanel) findViewById(R.id.glpanel);
        mGLView.setZoomable(zoomable);
    }

    public void setZoomable(boolean enable) {
        if (null != mGLView) {
            mGLView.setZoomable(enable);
        }
    }

    private void FailToConnect() {
        Log.i(TAG, "connect error -_-");
        // The steps run in order: mark disconnected, close any P2P tunnel, dispose the peer, hide
        // the progress bar, then ask mHandler (code 176) to show the failure dialog with the title
        // in arg1 and the message in arg2.
        updateDebugInfo("connect error -_-");
        mApp.m_bConnected = false;
        if (m_p2pRobot != null) {
            m_p2pRobot.tunnelDisconnenct();
        }
        /* clean peer */
        BridaVexApplication ap = (BridaVexApplication) this.getApplication();
        if (ap.getPeer() != null) {
            ap.disposePeer();
        }

        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
        Message msg = Message.obtain();
        msg.what = 176;
        msg.arg1 = R.string.connectionFailedTitle;
        msg.arg2 = R.string.connectionFailedMessage;
        mHandler.sendMessage(msg);
    }

    private void PeerDisconnect() {
        try {
            // Both masks are cleared before the stream reference is dropped, so no channel is
            // still requested when the peer is disposed.
            if (null != mStream) {
                mStream.setChannelMask(0, 0);
                mStream = null;
            }
            mGLView.clean();
            Log.i(TAG, "PeerDisconnect Release audio render and call dispose all");
            if (mAudioRender != null) {
                mAudioRender.release();
                mAudioRender = null;
            }
            // The peer is disposed asynchronously by the application. Exceptions are only logged,
            // so a failure part way leaves the later steps undone.
            mApp.asynDisposeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void InitialzeEvent() {
        // A new anonymous Event replaces whatever mEvent held before. Every connection, stream,
        // two-way and audio command posted to mEvent is handled in this switch.
        mEvent = new Event(this) {
            @Override
            public void HandleMessage(Message msg) {
                switch (msg.what) {
                    case Event.PEER_CREATE_AND_CONNECT: {
                        Bundle b = msg.getData();
                        Log.i("__Event__", "PEER_CREATE_AND_CONNECT=" + b.getString("_id") + ", " + b.getString("user")
                                + ":****@" + b.getString("host") + ":" + b.getString("port") + " method : " + b.getString("method"));

                        mApp.m_bConnected = false;
                        // A bundle without _id cannot be tied to a device row, so the connect
                        // fails straight away.
                        if (null == b.getString("_id")) {
                            FailToConnect();
                            return;
                        }
                        
                        // The old audio render is released because PeerNativeObjectInitialize
                        // creates a new one for the new peer.
                        if (mAudioRender != null) {
                        	mAudioRender.release();
                        	mAudioRender = null;
                        }
                        // An earlier peer is disposed asynchronously, and the handler then sleeps
                        // 500 ms so that dispose can progress before a new peer is created.
                        if (mPeer != null) {
                            mApp.asynDisposeAll();

                            try {
                                Log.i("__Event__", "Waiting dispose thread peer, Sleep 500 ms");
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        /* NReconnect */
                        String user;
                        String host;
                        String pass;
                        String method;
                        Integer id;
                        Integer port;
                        // A reconnect reuses the last values kept on the application.
                        // Integer.parseInt throws on a null or non-numeric m_sLastID or
                        // m_sLastPort, and the catch then reads the bundle instead and saves those
                        // values as the new last ones.
                        if (b.getBoolean("NReconnect", false)) {
                            try {
                                id = Integer.parseInt( ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastID );
                                port = Integer.parseInt( ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPort );
                                host = ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastHost;
                                user = ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastUser;
                                pass = ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPass;
                                String name = ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastName;
                                method = ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastMethod;
                            } catch (Exception e) {
                                String sId = b.getString("_id");
                                String sPort = b.getString("port");

                                // A missing or empty id becomes 0 and a missing or empty port
                                // becomes 80. For example, a bundle with port "" connects to port
                                // 80 and stores "80" as the last port.
                                id = (null == sId || sId.equals("")) ? 0 : Integer.parseInt(b.getString("_id")); 
                                port = (null == sPort || sPort.equals("")) ? 80 : Integer.parseInt(b.getString("port")); 
                                host = b.getString("host");// null ==> peerCreated=false
                                user = b.getString("user"); 
                                pass = b.getString("password"); 
                                String name = b.getString("name"); 
                                method = b.getString("method");
                                // A missing or empty method falls back to the DVR method string
                                // and is written back into the bundle, so later reads of "method"
                                // see it.
                                if (null == method || method.equals("")) {
                                    method = getResources().getString(R.string.connectDVR);
                                    b.putString("method", method);
                                }
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastID = id.toString();
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastHost = host;
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastName = name;
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPort = port.toString();
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastUser = user;
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPass = pass;
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastMethod = method;
                            }
                        } else {
                            String sId = b.getString("_id");
                            String sPort = b.getString("port");
                            
                            // Outside a reconnect, the bundle's values are parsed here and always
                            // copied into the application's m_sLast fields, so a later NReconnect
                            // can reuse them.
                            id = (sId.equals("")) ? 0 : Integer.parseInt(b.getString("_id")); 
                            port = (sPort.equals("")) ? 80 : Integer.parseInt(b.getString("port")); 
                            host = b.getString("host");// null ==> peerCreated=false
                            user = b.getString("user");
                            pass = b.getString("password");
                            String name = b.getString("name");
                            method = b.getString("method");
                            if (null == method || method.equals("")) {
                                method = getResources().getString(R.string.connectDVR);
                                b.putString("method", method);
                            }
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastID = id.toString();
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastHost = host;
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastName = name;
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPort = port.toString();
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastUser = user;
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPass = pass;
                            ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastMethod = method;
                        }
                        // A host without a dot (not at its start) is a P2P id
                        m_isP2PConnection = (null != host && 0 >= host.indexOf("."));
                        if (m_isP2PConnection) {
                            // The P2P API comes from an integer resource. For ALL, an id of 12
                            // characters after trimming selects O2M and any other length selects
                            // TUTK.
                            P2PApi apiType = P2PApi.fromInteger(getResources().getInteger(R.integer.p2p));
                            // Only for ALL, auto select different p2p type,according only to peer host length
                            if(apiType == P2PApi.ALL){
                                if(host.trim().length() == 12){
                                    apiType=P2PApi.O2M;
                                }else{
                                    apiType=P2PApi.TUTK;
                                }
                            }
                            // InitializeP2P creates the robot only when it is still null, so the
                            // type chosen here only matters on the first P2P connect of this
                            // activity.
                            InitializeP2P(apiType);
                            updateDebugInfo("start p2p connection....");

                            // Initialization is tried with tunnelInit and then once with
                            // tunnelReinit. If both fail, no tunnel is opened and the sid check
                            // below makes peerCreated false.
                            if (!m_p2pRobot.isInitialized()) {
                                m_p2pRobot.tunnelInit();
                            }

                            if (!m_p2pRobot.isInitialized()) {
                                m_p2pRobot.tunnelReinit();
                            }

                            if (m_p2pRobot.isInitialized()) {
                                updateDebugInfo("tunnelInit done");
                                // A negative session id means the connect failed, and a single
                                // reconnect is tried before giving up.
                                m_p2pRobot.tunnelConnect(host);
                                if (m_p2pRobot.getSid() < 0) {
                                    m_p2pRobot.tunnelReconnect();
                                }

                                if (m_p2pRobot.getSid() > -1) {
                                    updateDebugInfo("tunnelConnect done");

                                    // For O2M, the remote port to map is the robot's HTTP port
                                    // rather than the port from the bundle.
                                    if (m_p2pRobot.getType() == P2PApi.O2M) {
                                        port = m_p2pRobot.getHttpPort();
                                    }

                                    // The tunnel's buffer is sized to 512000 before the remote
                                    // port is mapped to a local one.
                                    m_p2pRobot.tunnelSetBufSize(512000);
                                    updateDebugInfo("tunnelSetBufSize done");
                                    m_p2pRobot.tunnelPortMapping(port);
                                    updateDebugInfo("tunnelPortMapping done");
                                    host = "127.0.0.1";
                                    port = m_p2pRobot.getLocalPort();
                                    m_Bundle.putString("host", host);
                                    m_Bundle.putString("port", Integer.toString(port));
                                } else {
                                    // Error
                                    if (m_p2pRobot != null) {
                                        // When no session is open, the tunnel is destroyed.
                                        // m_p2pRobot is not set to null and is reused on the next
                                        // connect.
                                        m_p2pRobot.tunnelDestroy();
                                    }
                                }
                            }
                        }
                        DeviceType dvrt = null;
                        boolean bIsOnvDevice = false;
                        // peerCreated starts true and becomes false if the tunnel has no session
                        // or if a plain TCP connect to host and port fails within
                        // SocketConnectionTest's 8-second timeout.
                        boolean peerCreated = true; // false for net error
                        if (m_isP2PConnection) {
                            peerCreated = peerCreated && m_p2pRobot.getSid() > -1; // false for P2P error
                            peerCreated = peerCreated && SocketConnectionTest(host, port);
                        } else {
                            peerCreated = peerCreated && SocketConnectionTest(host, port);
                        }
                        if (peerCreated) {
                            // The method is read again from the bundle, because the default DVR
                            // method may have been written into it above. An empty value is
                            // replaced by the DVR method string.
                            method = b.getString("method");
                            if (null != method) {
                                if (0 == method.length()) {
                                    method = getResources().getString(R.string.connectDVR);
                                    b.putString("method", method);
                                }
                            }
                            // A null or empty method maps to ONVIF, a known string to its type,
                            // and an unknown string to UNKNOWN. Only ONVIF takes the first branch;
                            // DVR and UNKNOWN both try DVR first.
                            dvrt = DetermineDeviceType(method);
                            if (DeviceType.ONVIF == dvrt) {
                                Log.i("__Event__", "device type is onvif....");
                                // ONVIF is tried first. If it fails, the half-built peer is
                                // disposed and a DVR peer is tried; a DVR success records the new
                                // method and sets bIsOnvDevice, so the device row is rewritten
                                // below.
                                peerCreated = CreateOnvPeer(host, port, user, pass, DeviceType.ONVIF, false, DeviceType.ONVIF);
                                if (!peerCreated) {
                                    mApp.disposePeer();
                                    dvrt = DeviceType.DVR;
                                    peerCreated = CreatePeer(host, port, user, pass, dvrt, false);
                                    if (peerCreated) { // Setup a flag to alert user to check options
                                        m_Bundle.putString("method", dvrt.toString());
                                        bIsOnvDevice = true;
                                    }
                                }
                            } else {
                                Log.i("__Event__", "device type is dvr....");
                                updateDebugInfo("create peer....");
                                // DVR is tried first. Only for a direct (non-P2P) connection does
                                // a failure dispose the peer and retry as ONVIF, recording that
                                // method on success.
                                peerCreated = CreatePeer(host, port, user, pass, DeviceType.DVR, false);
                                if (!peerCreated) {
                                    if (!m_isP2PConnection) {
                                        mApp.disposePeer();
                                        dvrt = DeviceType.ONVIF;
                                        Log.i("__Event__", "build dvr connection failed, try onvif....");
                                        peerCreated = CreateOnvPeer(host, port, user, pass, dvrt, false, DeviceType.ONVIF);
                                        if (peerCreated) { // Setup a flag to alert user to check options
                                            m_Bundle.putString("method", dvrt.toString());
                                            bIsOnvDevice = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (peerCreated) {
                            // m_bIsTempPaused is cleared, and the capability flags are read from
                            // the new peer before DismissDialog. The control popup and
                            // notification button read these flags later.
                            mApp.m_bConnected = true;
                            // a new session: leaving it disconnects it again
                            m_bIsTempPaused = false;
                            mIsPushNotificationSupported = IsSupportPushNotification();
                            mIsPushNotificationRegistered = IsPushNotificationRegistered();
                            mIsVirtualControlSupported = IsSupportVirtualControl();
                            mIsPushSchudulingSupported = IsSupportPushScheduling();
                            mIsAdvanceRelayControlSupported = IsSupportAdvanceRelay();
                            DismissDialog();
                            updateDebugInfo("connect ok ^_^");
                            Log.i("__Event__", "connect ok ^_^, notify: supported=" + Boolean.toString(mIsPushNotificationSupported) + ", registered="
                                    + Boolean.toString(mIsPushNotificationRegistered));
                            /*
                             * save the current connected device's information to
                             * the preference.
                             */
                            mPreference.setHost(host);
                            mPreference.setPort(port.toString());
                            // A non-negative id with a live peer updates that device row with the
                            // channel count, firmware version and UUID the peer reports.
                            if (0 <= id && mPeer != null) {
                                updateDVRListIconAndVersionAndUuid(id, mPeer.getChannels().length,mPeer.getVersion(),mPeer.getDeviceUUID());
                            }
                            // If the stream and dispatcher cannot be set up, the peer is
                            // disconnected, m_bIsTempPaused is set so DoDeleteIfNeeded does not
                            // disconnect again, and TabsActivity is opened.
                            if (!PeerNativeObjectInitialize(true)) {
                                PeerDisconnect();
                                m_bIsTempPaused = true;
                                Log.i("__Event__", "peer failed to init deleted temp");
                                gotoLoginPage();
                            }

                            // For an ONVIF device the preference is switched to its IP-camera
                            // settings before the GL panel reads divide and channel bits from it.
                            if (DeviceType.ONVIF == dvrt) {
                                mPreference.setPreferenceForIPCam();
                            }
                            // The GL panel is laid out from the channel count, the saved divide
                            // and the video channel bits. Zoom is enabled only in the
                            // single-channel view (divide 1).
                            mGLView.initializeVisual(mPeer.getChannels().length, mPreference.getDivide(), mPreference.getVideoChbits());
                            setZoomable(mPreference.getDivide() == 1);
                            SetPreparing(false);
                            // The credentials are stored on the peer for Twoway_Start. The user
                            // name is lower-cased and all whitespace removed, so "Admin User" is
                            // stored as "adminuser".
                            mPeer.save_peer_host=host;
                            mPeer.save_peer_pass=pass;
                            mPeer.save_peer_port=port;
                            if(user!=null){
                                user = user.toLowerCase(Locale.getDefault());
                                mPeer.save_peer_user = user.replaceAll("\\s", ""); 
                            }
                            // The connection method changed during the fallback, so the device row
                            // is rewritten with m_Bundle's values, including the new method.
                            if (bIsOnvDevice) {
                                AlertWhenDeviceWantToChangeConnectionMethod();
                            }
                        } else {
                            FailToConnect();
                        }
                        // PEERSTREAM_SHOW_CURRENT_HW_STATE is posted whether or not the connect
                        // succeeded.
                        Message m = Message.obtain();
                        m.what = Event.PEERSTREAM_SHOW_CURRENT_HW_STATE;
                        mEvent.sendMessage(m);
                        // Only a successful connect tagged NOTIFICATION_PLAY hands the bundle to
                        // the UI handler to open playback. A NOTIFICATION_LIVE tag, an untagged
                        // connect or a failure only hides the progress bar here.
                        if (msg.arg1 == NOTIFICATION_PLAY && true == peerCreated) {
                            Message msgNotification = Message.obtain();
                            msgNotification.what = NOTIFICATION_PLAY;
                            msgNotification.setData(b);
                            mContext.getHandler().sendMessage(msgNotification);
                        } else {
                            mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                        }
                    }
                        break;
                    case Event.ASYC_RELESE_RESOURCE:
                        Log.i("__Event__", "ASYC_RELESE_RESOURCE");
                        // The release runs first and the UI step second. asycReleaseResourceDone
                        // opens TabsActivity on the UI thread and clears m_asycReleasing.
                        asycReleaseResource();
                        asycReleaseResourceDone();
                        break;
                    case Event.PEER_NATIVEOBJECT_RELEASE:
                        Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
                        PeerNativeObjectRelease();
                        break;
                    case Event.PEER_NOTIFICATION_ENABLE:
                        Log.i("__Event__", "NOTIFICATION_ENABLE=" + Boolean.toString((Boolean) msg.obj));
                        // msg.obj holds the Boolean put there by EnablePushNotification.
                        EnableNotification((Boolean) msg.obj);
                        break;
                    case Event.PEERSTREAM_SET_CHANNELS_MASK:
                        try {
                            Log.i("__Event__", "BridaVex SET_CHANNELS_MASK, PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask=" + msg.arg2);

                            // The GL panel is cleared first, so old frames do not stay on screen.
                            // If the stream or connection is not ready, the handler waits two
                            // seconds once and then applies the masks only if both are ready.
                            mGLView.clean();
                            if (mStream == null || !mApp.m_bConnected) {
                                Log.w("__Event__", "stream is NULL or not connected");
                                Thread.sleep(2000);
                            }
                            if (mStream != null && mApp.m_bConnected) {
                                // Make sure active
                                mStream.setActive(mStreamActive);
                                mStream.setChannelMask(msg.arg1, msg.arg2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // arg1 is the stream quality. It is applied to the stream and the dispatcher,
                    // saved through updateStreamActive, and mHandler then shows the main-stream
                    // button for 1 or the sub-stream button for 0.
                    case Event.PEERSTREAM_SET_ACTIVE: {
                        Log.i("__Event__", "PEERSTREAM_SET_ACTIVE=" + msg.arg1);
                        if(mStream!=null){
                            mStream.setActive(msg.arg1);
                            mDispatcher.setHQ(msg.arg1);
                            updateStreamActive(msg.arg1);
                            mContext.getHandler().sendEmptyMessage(HANDLE_STREAM_SETACTIVE);
                        }
                        break;
                    }
                    case Event.TWOWAY_START: {
                        Log.i("__Event__", "TWOWAY_START");
                        // The flag is set before starting, so onPause and asycReleaseResource
                        // still stop two-way audio even if Twoway_Start or Twoway_Send throws.
                        m_bTwoWayActive = true;
                        try {
                            Twoway_Start();
                            Twoway_Send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                        break;
                    case Event.TWOWAY_STOP: {
                        Log.i("__Event__", "TWOWAY_STOP");
                        m_bTwoWayActive = false;
                        try {
                            Twoway_Stop();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                        break;
                    case Event.PEERSTREAM_PAUSE:
                        Log.i("__Event__", "PEERSTREAM_PAUSE");
                        if (mStream != null) {
                            Log.d("__Event__", "PEERSTREAM_PAUSE: stream is not null");
                            // The stream is paused and both masks are cleared;
                            // PEERSTREAM_SET_CHANNELS_MASK with the saved masks undoes this.
                            mStream.pause();
                            mStream.setChannelMask(0, 0);
                        }
                        break;
                    case Event.AUDIO_PLAY:
                        Log.i("__Event__", "AUDIO_PLAY");
                        // The flag records the user's choice, so onResume restarts audio only when
                        // it was playing before the pause.
                        isplaymusic = true;
                        if (null != mAudioRender) {
                            mAudioRender.play();
                        }
                        break;
                    case Event.AUDIO_PAUSE:
                        Log.i("__Event__", "AUDIO_PAUSE");
                        isplaymusic = false;
                        if (null != mAudioRender) {
                            mAudioRender.pause();
                        }
                        break;
                    default:
                        Log.i("__Event__", "Unsupport Event=" + msg.what);
                        break;
                }
            }
        };
    }

    private void updateDVRListIconAndVersionAndUuid(int id, int channels,String version,String uuid) {
        // The channel count is stored as a string column. The row is found by mapping the device
        // id to a content URI through the application.
        ContentValues cv = new ContentValues();
        cv.put("channel", Integer.toString(channels));
        cv.put("version",version);
        Log.i(TAG, "uuid = " + uuid);
        cv.put("uuid",uuid);
        Uri u = mApp.getURIById(id);
        ContentResolver cr = getContentResolver();
        cr.update(u, cv, null, null);
    }
    private void InitializeActionBar() {

        ImageButton imgButton = (ImageButton) findViewById(R.id.button_home);
        // The home button releases the session asynchronously, and does nothing more while a
        // release is already running.
        imgButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (m_asycReleasing) {
                    Log.i(TAG, "Asyc releasing.......");
                } else {
                    mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                    resetDebugInfo();
                    m_asycReleasing = true;
                    mEvent.sendEmptyMessage(Event.ASYC_RELESE_RESOURCE);
                }
            }
        });

        /*
         * image button
         */
        imgButton = (ImageButton) findViewById(R.id.button_snapshot);
        imgButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                /* check the snapshot action inteval */
                long t_cur = System.nanoTime();
                // The threshold is in milliseconds and is multiplied by 1000000 to compare with
                // System.nanoTime. With a threshold of 1000, a second tap within one second is
                // ignored; a previous time of 0 means no snapshot has been taken yet.
                if ((0 == m_nPreviousTime) || (t_cur - m_nPreviousTime > m_nClickThreshold * 1000000)) {
                    /* background animation */
                    findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(m_nAnimDuration);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.pnlFlash).setVisibility(View.GONE);
                        }
                    });
                    findViewById(R.id.pnlFlash).startAnimation(anim);
                    // The time is stored only when a snapshot is actually taken, so ignored taps
                    // do not push back the next allowed one.
                    m_nPreviousTime = t_cur;
                    /* do snapshot */
                    mGLView.DoSnapshot(m_screenshotConf);
                    if (getResources().getBoolean(R.bool.showSanpshotToast)) {
                        Toast.makeText(BridaVexActivity.this, R.string.snapshotDone, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void InitializePanel() {

        // The popups, divide buttons and debug text are set up before the grid buttons are enabled
        // for the channel count.
        InitializePopupExceptControl();
        InitializePopupControl();
        InitDivide();
        initDebugInfo();

        try {
            if (null != mApp.getPeer()) {
                // 1 channel disables every grid button, 2–4 disable 3x3 and 4x4, 5–9 enable 3x3
                // only, and 10–32 enable both. A count of 0 or above 32 leaves the buttons as the
                // layout set them.
                switch (mApp.getPeer().getChannels().length) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        Init16Channels();
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        Init20Channels();
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                        Init32Channels();
                        break;
                    case 10:
                        Init10Channels();
                        break;
                    case 9:
                    case 8:
                    case 7:
                    case 6:
                    case 5:
                        Init9Channels();
                        break;
                    case 4:
                    case 3:
                    case 2:
                        Init4Channels();
                        break;
                    case 1:
                        Init1Channels();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView t_search = (TextView) findViewById(R.id.button_search);
        t_search.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mSearchPopup != null) {
                    mSearchPopup.show(v);
                }
            }
        });

        TextView t_control = (TextView) findViewById(R.id.button_control);
        t_control.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    // Relay control needs both the peer's permission 0 and the enableRelay
                    // resource. Relay and PTZ state are worked out again on each tap, because the
                    // peer or the view may have changed.
                    mHasRelayPemission = mApp.getPeer().hasPermission(0); // relay control permission
                    mHasRelayPemission &= getResources().getBoolean(R.bool.enableRelay);
                    mControlPopup.InitializeRelay(mHasRelayPemission, mIsAdvanceRelayControlSupported);
                    PeerChannel[] peer_channel = mApp.getPeer().getChannels();
                    if (1 == mApp.mPreference.getDivide()) {
                        PeerPTZ peer_ptz = null;
                        int id = mApp.mPreference.getVisualID();
                        // An out-of-range visual id wraps. With 4 channels, id 4 becomes 0 and id
                        // -1 becomes 3. A null channel falls back to the peer-level PTZ.
                        if (id >= peer_channel.length) {
                            id = 0;
                        } else if (id < 0) {
                            id = peer_channel.length - 1;
                        }
                        if (null != peer_channel[id]) {
                            peer_ptz = peer_channel[id].getVideo().getPTZ();
                        } else {
                            peer_ptz = mApp.getPeer().getPTZ();
                        }
                        if (null != peer_ptz) {
                            mControlPopup.SetPTZEnable(peer_ptz.getEnabled());
                        } else {
                            mControlPopup.SetPTZEnable(false);
                        }
                    } else {
                        mControlPopup.SetPTZEnable(false);
                    }

                    mControlPopup.show(v);
                }
            }
        });

        /*
         * two image button
         */

        TextView t_substream = (TextView) findViewById(R.id.button_subStream);
        TextView t_mainstream = (TextView) findViewById(R.id.button_mainStream);

        t_substream.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mStreamPopup != null) {
                    mStreamPopup.show(v);
                }
            }
        });
        t_mainstream.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mStreamPopup != null) {
                    mStreamPopup.show(v);
                }
            }
        });

        // Only one of the two stream buttons is visible: the main-stream one when mStreamActive is
        // 1, the sub-stream one when it is 0. Both open the same stream popup.
        t_mainstream.setVisibility((mStreamActive == 1) ? View.VISIBLE : View.INVISIBLE);
        t_substream.setVisibility((mStreamActive == 0) ? View.VISIBLE : View.INVISIBLE);

        TextView t_status = (TextView) findViewById(R.id.button_status);
        TextView t_status_event = (TextView) findViewById(R.id.button_status_event);

        t_status.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int nIndex = getResources().getConfiguration().orientation;

                if (nIndex == Configuration.ORIENTATION_PORTRAIT) {
                    if (mStatusPopupPort != null)
                        mStatusPopupPort.show(v);
                } else if (nIndex == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mStatusPopupLand != null)
                        mStatusPopupLand.show(v);
                }

            }
        });
        // The long click is consumed and does nothing, so it does not also count as a normal
        // click.
        t_status.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        t_status_event.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int nIndex = getResources().getConfiguration().orientation;

                if (nIndex == Configuration.ORIENTATION_PORTRAIT) {
                    if (mStatusPopupPort != null)
                        mStatusPopupPort.show(v);
                } else if (nIndex == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mStatusPopupLand != null)
                        mStatusPopupLand.show(v);
                }
            }
        });
        t_status_event.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The icon state kept in m_statusIconNormal is put back on the freshly inflated views.
        t_status.setVisibility(m_statusIconNormal ? View.VISIBLE : View.INVISIBLE);
        t_status_event.setVisibility(m_statusIconNormal ? View.INVISIBLE : View.VISIBLE);

        // For ONVIF devices the 2x2, search and status buttons are disabled. A null method counts
        // as ONVIF here.
        boolean bEnable = (DetermineDeviceType(m_Bundle.getString("method")) != DeviceType.ONVIF);

        if (null != findViewById(R.id.button_2x2))
            findViewById(R.id.button_2x2).setEnabled(bEnable);
        t_search.setEnabled(bEnable);
        t_status.setEnabled(bEnable);
        t_status_event.setEnabled(bEnable);

        // Unlike the check above, a null method is replaced by the DVR method name before choosing
        // the sound controls.
        String method = m_Bundle.getString("method");
        if (null == method) {
            method = getResources().getString(R.string.connectDVR);
        }
        if (mStreamPopup != null) {
            mStreamPopup.DoSoundUI(DetermineDeviceType(method));
        }
    }

    private void Init1Channels() {
        if (null != findViewById(R.id.button_2x2))
            findViewById(R.id.button_2x2).setEnabled(false);
        if (null != findViewById(R.id.button_3x3))
            findViewById(R.id.button_3x3).setEnabled(false);
        if (null != findViewById(R.id.button_4x4))
            findViewById(R.id.button_4x4).setEnabled(false);
    }

    private void Init4Channels() {
        findViewById(R.id.button_3x3).setEnabled(false);
        findViewById(R.id.button_4x4).setEnabled(false);
    }

    private void Init9Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(false);
    }

    private void Init10Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }

    private void Init16Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }

    private void Init20Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }

    private void Init32Channels() {
        findViewById(R.id.button_3x3).setEnabled(true);
        findViewById(R.id.button_4x4).setEnabled(true);
    }

    /**
     * A tap switches the GL panel to 1, 4, 9 or 16 tiles, and only once the control popup exists,
     * which means the panel has been built. A long tap opens that layout's channel picker.
     */
    private void InitDivide() {
        TextView b1 = (TextView) findViewById(R.id.button_1x1);
        TextView b1_ptz = (TextView) findViewById(R.id.button_1x1_ptz);
        TextView b2 = (TextView) findViewById(R.id.button_2x2);
        TextView b3 = (TextView) findViewById(R.id.button_3x3);
        TextView b4 = (TextView) findViewById(R.id.button_4x4);

        b1.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (m1x1PopupPort != null) {
                    m1x1PopupPort.setupViews();
                    m1x1PopupPort.show(v);
                }
                return true;
            }
        });
        b1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    gotoNextVisual(1);
                }
            }
        });

        // The PTZ variant of the 1x1 button has the same handlers. gotoNextVisual only decides
        // which of the two is visible.
        b1_ptz.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (m1x1PopupPort != null) {
                    m1x1PopupPort.setupViews();
                    m1x1PopupPort.show(v);
                }
                return true;
            }
        });
        b1_ptz.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    gotoNextVisual(1);
                }
            }
        });

        b2.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (m2x2PopupPort != null)
                    m2x2PopupPort.show(v);
                return true;
            }
        });

        b2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    gotoNextVisual(4);
                }
            }
        });

        b3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    gotoNextVisual(9);
                }
            }
        });
        b3.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (m3x3Popup != null) {
                    m3x3Popup.show(v);
                }
                return true;
            }
        });

        b4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mControlPopup != null) {
                    gotoNextVisual(16);
                }
            }
        });
        b4.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (m4x4Popup != null) {
                    m4x4Popup.show(v);
                }
                return true;
            }
        });
    }

    private void ReInitializePopupRelatedDVR() {

        // The search and stream popups are not cleared here, so they keep their state across
        // connections. The popups that depend on channel count or capabilities are rebuilt.
        mStatusPopupPort = null;
        mStatusPopupLand = null;
        m1x1PopupLand = null;
        m1x1PopupPort = null;
        m2x2PopupPort = null;
        m2x2PopupLand = null;
        m3x3Popup = null;
        m4x4Popup = null;
        mControlPopup = null;
        mRelayStatusPopup = null;
        mIsPushNotificationSupported = false;
        mIsPushNotificationRegistered = false;
    }

    private void InitializePopupControl() {

        // The control popup is built once per connection. Push scheduling is offered only when
        // push is supported and registered and the peer supports scheduling.
        if (mControlPopup == null) {
            mControlPopup = new PopupWindowControl(this, R.layout.popup_control);
            mControlPopup.InitializeNotificationButton(mIsPushNotificationSupported, mIsPushNotificationRegistered);
            mControlPopup.InitializeVirtualControl(mIsVirtualControlSupported);
            if (null != pushMan) {
                mControlPopup.InitializePushScheduling(mIsPushNotificationSupported && mIsPushNotificationRegistered && IsSupportPushScheduling(), pushMan.getRegisterId());
            }
        }
        if (mControlPopup.isShowing())
            mControlPopup.dismiss();
    }

    private void InitializePopupExceptControl() {
        Peer peer;
        // The popups are built under the activity's lock. With no peer nothing is created; a peer
        // without a channel array counts as one channel.
        synchronized (this) {

            peer = mApp.getPeer();
            if (null == mApp.getPeer())
                return;

            int channel = 1;

            if (null != peer.getChannels()) {
                channel = peer.getChannels().length;
            }

            if (mSearchPopup == null) {
                mSearchPopup = new PopupWindowSearch(this, R.layout.popup_search);
            }
            if (mStreamPopup == null) {
                mStreamPopup = new PopupWindowStream(this, R.layout.popup_stream);
            }
            if (mStatusPopupPort == null) {
                mStatusPopupPort = new PopupWindowStatus(this, R.layout.popup_status, channel);
            }
            if (mStatusPopupLand == null) {
                mStatusPopupLand = new PopupWindowStatus(this, R.layout.popup_status, channel);
            }
            if (m1x1PopupPort == null)
                m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, channel);
            if (m1x1PopupLand == null)
                m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, channel);
            // The page counts are rounded up. With 10 channels the 2x2 popups get 3, the 3x3
            // popup, whose layout is popup_8ch, gets ceil(10/8) = 2, and the 4x4 popup gets 1.
            if (m2x2PopupPort == null)
                m2x2PopupPort = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(channel / 4.0));
            if (m2x2PopupLand == null)
                m2x2PopupLand = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(channel / 4.0));
            if (m3x3Popup == null)
                m3x3Popup = new PopupWindow3x3Channels(this, R.layout.popup_8ch, (int) Math.ceil(channel / 8.0));
            if (m4x4Popup == null)
                m4x4Popup = new PopupWindow4x4Channels(this, R.layout.popup_4x4, (int) Math.ceil(channel / 16.0));

            // Any popup still showing from before the rebuild is dismissed.
            if (mSearchPopup.isShowing())
                mSearchPopup.dismiss();
            if (mStatusPopupPort.isShowing())
                mStatusPopupPort.dismiss();
            if (mStatusPopupLand.isShowing())
                mStatusPopupLand.dismiss();
            if (m1x1PopupPort.isShowing())
                m1x1PopupPort.dismiss();
            if (m1x1PopupLand.isShowing())
                m1x1PopupLand.dismiss();
            if (m2x2PopupPort.isShowing())
                m2x2PopupPort.dismiss();
            if (m2x2PopupLand.isShowing())
                m2x2PopupLand.dismiss();
            if (m3x3Popup.isShowing())
                m3x3Popup.dismiss();
            if (m4x4Popup.isShowing())
                m4x4Popup.dismiss();
        }
    }

    private void gotoLoginPage() {
        Intent i = new Intent(this, TabsActivity.class);
        // Request code 1; the device chosen there comes back through onActivityResult, which
        // starts a connect.
        startActivityForResult(i, 1);
    }

    private void SetGotoLoginPage(boolean bYes) {
        // The flag is kept on the application, so onPostResume of a later activity instance can
        // still act on it.
        mApp.setGotoLoginPage(bYes);
    }

    private boolean GetGotoLoginPage() {
        return mApp.getGotoLoginPage();
    }

    /**
     * UI-thread handler. CHANNELNAME_SET and PANEL_INIT rebuild the channel name and panel,
     * PROGRESS_SHOW and PROGRESS_DISMISS show and hide progress, and 176–178 drive the message
     * dialog.
     */
    private void InitialzeAndHandleMessage(final Context context) {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case GOTO_LOGINPAGE:
                        Log.i(TAG, "GOTO_LOGINPAGE");
                        gotoLoginPage();
                        break;
                    // The intent to confirm arrives in msg.obj and is handled only while connected
                    // and not preparing.
                    case 4357:
                        Log.i(TAG, "NOTIFICATION_PLAY_CONFIRM");
                        if (mApp.m_bConnected && !Preparing()) { // For notification
                            Intent intent = (Intent) msg.obj;
                            onNotificationConfirm(intent, context);
                        }
                        break;
                    case NOTIFICATION_PLAY:
                        Log.i(TAG, "NOTIFICATION_PLAY");
                        Bundle b_play = msg.getData();
                        DoNotificationPlay(b_play);
                        break;
                    case NOTIFICATION_LIVE:
                        Log.i(TAG, "NOTIFICATION_LIVE");
                        Bundle b_live = msg.getData();
                        DoNotificationLive(b_live);
                        break;

                    case HAVE_PLAYBACK:
                        Log.i(TAG, "GOTO_PLAYBACK");
                        // Both codes reuse the notification bundle kept by doNotification, one
                        // opening playback and the other live view.
                        DoNotificationPlay(m_bBundle);
                        break;
                    case DONT_HAVE_PLAYBACK:
                        Log.i(TAG, "GOTO_LIVE");
                        DoNotificationLive(m_bBundle);
                        break;
                    case NOTIFICATION_VIEW_UPDATE:
                        Log.i(TAG, "NOTIFICATION_VIEW_UPDATE");
                        // Posted after EnableNotification changes the registration, so the control
                        // popup's button and scheduling option match the new state.
                        if (mControlPopup != null) {
                            mControlPopup.InitializeNotificationButton(mIsPushNotificationSupported,
                                    mIsPushNotificationRegistered);
                            if (null != pushMan) {
                                mControlPopup.InitializePushScheduling(mIsPushNotificationSupported
                                        && mIsPushNotificationRegistered && IsSupportPushScheduling(),
                                        pushMan.getRegisterId());

                            }
                        }

                        break;
                    case PANEL_INIT:
                        Log.i(TAG, "PANEL_INIT");
                        InitializePanel();
                        break;
                    case CHANNELNAME_SET: {
                        Log.i(TAG, "CHANNELNAME_SET");
                        TextView t;
                        t = (TextView) findViewById(R.id.text_channelName);
                        // The channel title is built from the current divide and visual id in the
                        // preference.
                        t.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
                        break;
                    }
                    case PlayActivity.PROGRESS_SHOW:
                        Log.i(TAG, "PROGRESS_SHOW");
                        if (null != findViewById(R.id.progressBar))
                            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        break;
                    case PlayActivity.PROGRESS_DISMISS:
                        Log.i(TAG, "PROGRESS_DISMISS");
                        if (null != findViewById(R.id.progressBar))
                            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        // Hiding the progress bar also resets the status icon to the normal one.
                        updateStatusButton(true);
                        break;
                    case 178:
                        Log.i(TAG, "MESSAGE_DIALOG_SET_MESSAGE");
                        SetDialogMessage(msg.arg1);
                        break;
                    case 176:
                        Log.i(TAG, "MESSAGE_DIALOG_SHOW");
                        ShowDialog(msg.arg1, msg.arg2);
                        break;
                    case 177:
                        Log.i(TAG, "MESSAGE_DIALOG_DISMISS");
                        DismissDialog();
                        break;
                    case HANDLE_EVENT_VLOSS:
                        Log.i(TAG, "HANDLE_EVENT_VLOSS");
                        try {
                            // An event may arrive before the panel is built, so the status popups
                            // are created on demand. The event icon is shown unless a status popup
                            // is already open.
                            if (mStatusPopupPort == null || mStatusPopupLand == null) {
                                InitializePopupExceptControl();
                            }
                            updateStatusButton(mStatusPopupPort.isShowing() || mStatusPopupLand.isShowing());
                            if( null != ((VideoLossChangedEventArgs) msg.obj)) { 
                                // Both the portrait and the landscape popup are updated, so
                                // whichever one opens next shows the current state.
                                mStatusPopupPort.updateChannelVideoLossStatus(((VideoLossChangedEventArgs) msg.obj).getActive(), ((VideoLossChangedEventArgs) msg.obj)
                                        .getDeactive());
                                mStatusPopupLand.updateChannelVideoLossStatus(((VideoLossChangedEventArgs) msg.obj).getActive(), ((VideoLossChangedEventArgs) msg.obj)
                                        .getDeactive());
                            } else {
                                Log.e(TAG, "VideoLossChangedEventArgs is NULL");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case HANDLE_EVENT_MOTION:
                        Log.i(TAG, "HANDLE_EVENT_MOTION");
                        try {
                            if (mStatusPopupPort == null || mStatusPopupLand == null) {
                                InitializePopupExceptControl();
                            }
                            updateStatusButton(mStatusPopupPort.isShowing() || mStatusPopupLand.isShowing());
                            if( null != ((VideoMotionChangedEventArgs) msg.obj) ) {
                                mStatusPopupPort.updateChannelMotionStatus(((VideoMotionChangedEventArgs) msg.obj).getActive(), ((VideoMotionChangedEventArgs) msg.obj)
                                        .getDeactive());

                                mStatusPopupLand.updateChannelMotionStatus(((VideoMotionChangedEventArgs) msg.obj).getActive(), ((VideoMotionChangedEventArgs) msg.obj)
                                        .getDeactive());
                            } else {
                                Log.e(TAG, "VideoMotionChangedEventArgs is NULL");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case HANDLE_STREAM_SETACTIVE: {
                        Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
                        View t_mainstream = findViewById(R.id.button_mainStream);
                        View t_substream = findViewById(R.id.button_subStream);
                        t_mainstream.setVisibility((mStreamActive == 1) ? View.VISIBLE : View.INVISIBLE);
                        t_substream.setVisibility((mStreamActive == 0) ? View.VISIBLE : View.INVISIBLE);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });
    }

    protected void Twoway_Start() {
        Log.d(TAG, "[Twoway_Start]");
        Peer p = mApp.getPeer();
        // The host, credentials and port saved on the peer during connect are used. For a P2P link
        // these are the local tunnel endpoint. twowayInit must run before twowayBegin.
        String host = p.save_peer_host;
        String user = p.save_peer_user;
        String pass = p.save_peer_pass;
        int port = p.save_peer_port;
        Log.i(TAG, TAG + host);
        Log.i(TAG, TAG + user);
        Log.i(TAG, TAG + Integer.toString(port));

        p.twowayInit(host, port, user, pass);
        p.twowayBegin();
    }

    protected void Twoway_Send() {
        Log.i(TAG, "Twoway_Send()");
        Peer p = mApp.getPeer();
        // The encoder is started with the peer and sends its audio through it until Twoway_Stop.
        AAE.start(p);
    }

    protected void Twoway_Stop() throws InterruptedException {
        Log.i(TAG, "Twoway_Stop()");
        if (null != AAE) {
            try {
                // The encoder is stopped before the peer's two-way session ends. Exceptions from
                // either call are logged and swallowed.
                AAE.stop();
                if (null != mApp) {
                    mApp.getPeer().twowayEnd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void DoNotificationPlay(Bundle bd) {
        Log.d(TAG, "[DoNotificationPlay]");
        if (mStream != null) {
            // The live masks are cleared so the live stream stops while PlayActivity is shown.
            // onResume restores them when this activity comes back.
            mStream.setChannelMask(0, 0);
        }

        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtras(bd);
        startActivity(intent);
    }

    protected void DoNotificationLive(Bundle bd) {
        Log.d(TAG, "[DoNotificationLive]");
        // Bundle.getInt returns 0 for a missing key, so a bundle without NChannel opens channel 0
        // alone. A negative channel shows all channels, capped at DVR.MAX_DISPLAY_DIVIDE; with a
        // cap of 16, a 32-channel device shows 16 tiles.
        int channel = bd.getInt("NChannel");
        if (0 <= channel) {// 1's
            gotoNextVisual(1, channel);
        } else if (null != mApp.getPeer() && null != mApp.getPeer().getChannels()) {// Goto all
            int numberOfChannels = mApp.getPeer().getChannels().length;
            numberOfChannels = (numberOfChannels <= DVR.MAX_DISPLAY_DIVIDE) ? numberOfChannels : DVR.MAX_DISPLAY_DIVIDE;
            gotoNextVisual(numberOfChannels);
        }
    }

    public boolean IsSupportPushNotification() {
        return null != mApp.getPeer() && mApp.getPeer().isSupportedPushNotification();
    }

    public boolean IsSupportVirtualControl() {
        return null != mApp.getPeer() && mApp.getPeer().isSupportedVirtualControl();
    }

    public boolean IsSupportPushScheduling() {
        // Scheduling counts as supported only if push notification is also supported, and every
        // check returns false when there is no peer.
        return IsSupportPushNotification()
                && null != mApp.getPeer() && mApp.getPeer().isSupportedNotificationScheduling();
    }

    public boolean IsPushNotificationRegistered() {
        if (pushMan == null) {
            return false;
        }
        // Without a push registration id the peer cannot be asked, so the result is false.
        if (null == pushMan.getRegisterId()) {
            Log.e(TAG, "[IsPushNotificationRegistered] pushman's registerId is NULL ");
            return false;
        }
        return null != mApp.getPeer() && mApp.getPeer().isPushNotificationRegistered(pushMan.getRegisterId());
    }

    public boolean IsSupportAdvanceRelay() {
        return null != mApp.getPeer() && mApp.getPeer().isSupportedAdvancedRelayControl();
    }

    /**
     * The request is posted as PEER_NOTIFICATION_ENABLE, so EnableNotification runs from the event
     * handler, not from the caller.
     */
    public void EnablePushNotification(boolean bEnable) {
        Message msg = Message.obtain();
        msg.what = Event.PEER_NOTIFICATION_ENABLE;
        msg.obj = bEnable;
        mEvent.getHandler().sendMessage(msg);
    }

    protected void EnableNotification(boolean bEnable) {
        if (null == pushMan) {
            return;
        }
        // The XOR means a request is acted on only when it differs from the current state.
        // Enabling while already registered, or disabling while not registered, does nothing.
        if (bEnable ^ mIsPushNotificationRegistered) {
            try {
                if (bEnable) {
                    String reg = pushMan.getRegisterId();
                    if (null != reg && 0 < reg.length()) {
                        // The device is registered under the Bluetooth adapter's name, or under
                        // the app name when that name is null. Any exception is logged and the
                        // registered flag keeps its last value.
                        String BTDeviceName = BluetoothAdapter.getDefaultAdapter().getName();
                        if (BTDeviceName == null) {
                            BTDeviceName = getResources().getString(R.string.appName);
                        }
                        mIsPushNotificationRegistered = mApp.getPeer().registerPushNotification(pushMan.getRegisterId(), BTDeviceName);
                        Log.d(TAG, "[EnableNotification] r1 : " + mIsPushNotificationRegistered);
                    } else {
                        Toast.makeText(this, "GCM registration hasn't done, please retry a few moments later", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // unregisterPushNotification returns true on success, so a successful
                    // unregister leaves the flag false.
                    mIsPushNotificationRegistered = !(mApp.getPeer().unregisterPushNotification(pushMan.getRegisterId()));
                    Log.d(TAG, "[EnableNotification] r2 : " + mIsPushNotificationRegistered);
                }
                mHandler.sendEmptyMessage(NOTIFICATION_VIEW_UPDATE);
            } catch (Exception e) {
                Log.e(TAG, "[EnableNotification] ERROR: registerPushNotification "+ e.getMessage());
                e.printStackTrace();
            }
        }
    }

    protected void ReInitialize() {
        // configuration
        mPreference = mApp.createPreference();

        if (null != mGLView)
            mGLView.reset();

        // Popup DVR Related
        ReInitializePopupRelatedDVR();
    }

    protected void checkConnectionStatus() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity manager the check is skipped and the connect goes ahead.
        if (conMgr == null)
            DoConnect(m_Bundle, m_nNotif, true);
        else {
            // When Wi-Fi is not available and the alert has not been confirmed since the last
            // reset, the user must accept mobile data first. Cancel leaves the activity without a
            // connection.
            if (!conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable() && !m_bIsInit) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String i_string_1 = getResources().getString(R.string.alert3G);
                String i_string_2 = getResources().getString( R.string.ok);
                String i_string_3 = getResources().getString(R.string.cancel);

                builder.setMessage(i_string_1).setCancelable(false).setPositiveButton(i_string_2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DoConnect(m_Bundle, m_nNotif, true);
                        m_bIsInit=true;
                    }
                }).setNegativeButton(i_string_3, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        m_bIsInit=false;
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                DoConnect(m_Bundle, m_nNotif, true);
            }
        }
    }

    /**
     * Two-pass entry point. Without a true third argument, the bundle and type are stored in
     * m_Bundle and m_nNotif, and the Wi-Fi check runs. That check calls back here with true. The
     * direct pass shows the progress bar and posts PEER_CREATE_AND_CONNECT with the
     * bundle. Type 2 is tagged NOTIFICATION_LIVE, type 3 is tagged NOTIFICATION_PLAY, and any
     * other type leaves arg1 at 0. ReInitialize runs on both passes.
     */
    protected void DoConnect(Bundle b, int nType, Boolean... bDirectConnect) {
        ReInitialize();

        // A call with no third argument counts as the first pass, just like an explicit false.
        boolean bBypassCheckConnectionStatus = (bDirectConnect.length > 0) && bDirectConnect[0];
        if (!bBypassCheckConnectionStatus) {
            m_Bundle = b;
            m_nNotif = nType;
            checkConnectionStatus();
        } else {
            resetDebugInfo();
            Message msgShow = Message.obtain();
            msgShow.what = PlayActivity.PROGRESS_SHOW;
            mHandler.sendMessage(msgShow);

            Message msg = Message.obtain();
            msg.what = Event.PEER_CREATE_AND_CONNECT;
            msg.setData(b);
            switch (nType) {
                case 2:
                    msg.arg1 = NOTIFICATION_LIVE;
                    break;
                case 3:
                    msg.arg1 = NOTIFICATION_PLAY;
                    break;
                default:
                    break;
            }
            mEvent.sendMessage(msg);
        }
    }

    protected boolean CreatePeer(final String h, int p, String u, String pw, DeviceType dvrType,
                                 boolean useLocalAddress) {

        Log.d(TAG, "[CreatePeer] " + u + ":****@" + h + ":" + p);
        mApp.createPeer();
        // The video-loss and motion listeners store the state in the preference and post it to
        // mHandler, which updates the status popups and icon.
        mApp.getPeer().setVideoLossChangedListener(-1, new NativeBaseObject.VideoLossChangedListener() {
            @Override
            public void onVideoLossChanged(NativeBaseObject sender, int channel,
                                           VideoLossChangedEventArgs args) {
                mPreference.setVideoLossState(args);
                Message msg = Message.obtain();
                msg.what = HANDLE_EVENT_VLOSS;
                msg.obj = args;
                BridaVexActivity.this.mHandler.sendMessage(msg);
            }
        });
        mApp.getPeer().setVideoMotionChangedListener(-1,
                new NativeBaseObject.VideoMotionChangedListener() {
                    @Override
                    public void onVideoMotionChanged(NativeBaseObject sender, int channel,
                                                     VideoMotionChangedEventArgs args) {
                        mPreference.setVideoMotionState(args);
                        Message msg = Message.obtain();
                        msg.what = HANDLE_EVENT_MOTION;
                        msg.obj = args;
                        BridaVexActivity.this.mHandler.sendMessage(msg);
                    }
                });

        // On failure the half-created peer stays on the application. The connect handler disposes
        // it before trying the other device type.
        boolean peerCreated = mApp.getPeer().connect(h, p, u, pw, dvrType.getModule(),
                true);
        if (!peerCreated)
            return false;

        // The Event object is pointed at the new peer only after a successful connect.
        mEvent.setPeerObject();
        return true;
    }

    protected ContentValues GenDateBaseContentItem(Bundle b) {
        // Every column is copied from the bundle's string values, so a method changed by the
        // fallback is written along with the unchanged fields.
        ContentValues cv = new ContentValues();
        cv.put("_id", b.getString("_id"));
        cv.put("name", b.getString("name"));
        cv.put("host", b.getString("host"));
        cv.put("port", b.getString("port"));
        cv.put("user", b.getString("user"));
        cv.put("password", b.getString("password"));
        cv.put("method", b.getString("method"));
        cv.put("uuid", b.getString("uuid"));
        return cv;
    }

    private void AlertWhenDeviceWantToChangeConnectionMethod() {
        // The row URI is the application's base URI with the bundle's _id appended as a number.
        Uri u = ContentUris.withAppendedId(
                ((BridaVexApplication) BridaVexActivity.this.getApplication()).getURI(),
                Integer.parseInt(m_Bundle.getString("_id")));

        ContentResolver cr = getContentResolver();
        cr.update(u, GenDateBaseContentItem(m_Bundle), null, null);
    }

    private DeviceType DetermineDeviceType(String method) {

        DeviceType.getTotal();
        // An empty or null method maps to ONVIF, and a string that DeviceType does not know maps
        // to UNKNOWN rather than null.
        if (method == null || 0 == method.length())
            return DeviceType.ONVIF;

        DeviceType getType = DeviceType.fromString(method);
        if (getType == null)
            return DeviceType.UNKNOWN;
        return getType;
    }

    protected boolean CreateOnvPeer(final String h, int p, String u, String pw,
                                    DeviceType dvrType, boolean useLocalAddress, DeviceType apiType) {

        Log.d(TAG, "[CreateOnvPeer] " + u + ":****@" + h + ":" + p);

        // Unlike CreatePeer, no video-loss or motion listeners are registered for a peer created
        // this way.
        mApp.createPeer(apiType);
        boolean peerCreated = mApp.getPeer().connect(h, p, u, pw, dvrType.getModule(),
                true);
        if (!peerCreated)
            return false;

        mEvent.setPeerObject();
        return true;
    }

    @Override
    public void gotoNextVisual(int nVisuals, int nChannel) {
        // Nothing happens before the panel, control popup and a peer with channels all exist.
        // ONVIF devices do not switch views here either.
        if (null == mGLView || null == mApp || null == mHandler || null == mControlPopup
                || null == mApp.getPeer() || null == mApp.getPeer().getChannels()
                || 0 >= mApp.getPeer().getChannels().length) {
            return;
        }

        if (DetermineDeviceType(m_Bundle.getString("method")) == DeviceType.ONVIF)
            return;

        PeerChannel[] peer_channel = mApp.getPeer().getChannels();
        // When the GL panel reports no change, the channel name and PTZ buttons are left as they
        // are.
        if (!mGLView.nextVisual(nVisuals, nChannel)){
            Log.w(TAG, "[gotoNextVisual] do nothing");
            return;
        }
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
        if (nVisuals == 1) {
            PeerPTZ peer_ptz = null;
            // The requested channel wraps like the control popup's id: too large becomes 0,
            // negative becomes the last channel. The PTZ button replaces the plain 1x1 button when
            // that channel's PTZ is enabled.
            int id = nChannel;
            if (id >= peer_channel.length) {
                id = 0;
            } else if (id < 0) {
                id = peer_channel.length - 1;
            }
            if (null != peer_channel[id]) {
                peer_ptz = peer_channel[id].getVideo().getPTZ();
            } else {
                peer_ptz = mApp.getPeer().getPTZ();
            }
            if (peer_ptz != null) {
                findViewById(R.id.button_1x1).setVisibility(
                        peer_ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
                findViewById(R.id.button_1x1_ptz).setVisibility(
                        peer_ptz.getEnabled() ? View.VISIBLE : View.INVISIBLE);
            } else {
                findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
                findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void gotoNextVisual(int nVisuals) {

        // The layout change is applied first. The PTZ button appears only in single view, for a
        // visual id below the channel count, using the channel's PTZ for DVRs and the peer-level
        // PTZ for ONVIF.
        mGLView.nextVisual(nVisuals);
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
        // Show PTZ buttons
        if (nVisuals == 1) {
            if ((mApp != null) && (mApp.getPeer() != null)
                    && (mApp.getPeer().getChannels().length > mPreference.getVisualID())) {
                PeerPTZ peer_ptz = null;
                if (DetermineDeviceType(m_Bundle.getString("method")) != DeviceType.ONVIF) {
                    peer_ptz = mApp.getPeer().getChannels()[mPreference.getVisualID()].getVideo()
                            .getPTZ();
                } else {
                    peer_ptz = mApp.getPeer().getPTZ();
                }
                if (peer_ptz != null) {
                    findViewById(R.id.button_1x1).setVisibility(
                            peer_ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
                    findViewById(R.id.button_1x1_ptz).setVisibility(
                            peer_ptz.getEnabled() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
                }
            } else {
                findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
                findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
            findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getOnTouchChannel(int x, int y) {
        // In single view no tile can be chosen, so -1 is returned. Otherwise the GL panel maps the
        // point to a channel from the divide and the first visible channel.
        if (mPreference.getDivide() == 1) {
            return -1;
        }

        return mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y);
    }

    @Override
    public int getNextDivide() {
        int divide = mPreference.getDivide();
        int newDivide = -1;
        // Divide 1 goes to 4 and 4 goes to 9. Any other divide, such as 9 or 16, returns -1.
        switch (divide) {
            case 1:
                newDivide = 4;
                break;
            case 4:
                newDivide = 9;
                break;
            default:
                break;
        }

        return newDivide;
    }

    @Override
    public Preference getPreference() {
        return mPreference;
    }

    @Override
    public void doNotification(Intent in) {
        Log.d(TAG, "[doNotification]");
        String host = in.getStringExtra("host");
        String port = in.getStringExtra("port");
        int nType = in.getIntExtra("NType", 0);

        boolean bNeedToConnect = false;

        // A reconnect is needed when there is no preference or when the notification's host or
        // port differ from the saved ones.
        if (mPreference == null || host.compareTo(mPreference.getHost()) != 0 || port.compareTo(mPreference.getPort()) != 0) {
            bNeedToConnect = true;
        } else {
            bNeedToConnect = false;
        }

        /* Do notification */
        if (!mApp.m_bConnected && !Preparing() && bNeedToConnect) {
            SetPreparing(true);
            Log.d(TAG, "[doNotification] rc");
            DoConnect(in.getExtras(), nType, false);
            return;
        } else {
            switch (nType) {
                case 2:
                    DoNotificationLive(in.getExtras());
                    break;
                case 3:
                    m_bBundle = in.getExtras();
                    if (m_bBundle == null) {
                        Log.e(TAG, "[doNotification] bundle is NULL");
                        return;
                    }
                    DoNotificationPlay(m_bBundle);
                    break;
                default:
                    Log.e(TAG, "[doNotification] unknown PushNotificationWatchType= " + nType);
            }
        }
    }

    @Override
    public boolean PeerNativeObjectInitialize(boolean bStart) {
        int numberOfCores = BridaVexApplication.GetAvailableProcessorNumber();
        if (null == mApp.getPeer()) {
            Log.e(TAG, "[PeerNativeObjectInitialize] peer is null");
            return false;
        }

        BridaVexApplication app = (BridaVexApplication) this.getApplication();
        int videoMask = 0;
        int audioMask = 0;
        // A start creates the audio render, the live stream and a dispatcher sized for the channel
        // count and the available cores, and uses the saved masks. Otherwise the existing stream
        // and dispatcher are reused with the last active masks.
        if (bStart) {
            mAudioRender = new AudioRender();
            app.createLiveStream(DetermineDeviceType(m_Bundle.getString("method")));
            app.createMediaDispatcher(this, mApp.getPeer().getChannels().length,
                    numberOfCores, mGLView, mAudioRender);
            videoMask = mPreference.getVideoChbits();
            audioMask = mPreference.getAudioChBits();
        } else {
            videoMask = mPreference.getLastActiveVideoChbits();
            audioMask = mPreference.getLastActiveAudioChbits();
        }
        mStream = app.getStream();
        mDispatcher = app.getDispatcher();

        // The hardware-decoder failure flag is reset before the dispatcher is told whether to try
        // hardware decoding.
        AppUtility.saveBooleanForOpenHWdecoderFailed(BridaVexActivity.this, false);
        if (AppUtility.getBooleanForTryOpenHWdecoder(BridaVexActivity.this)) {
            mDispatcher.setUsingHardwareDecoding(true);
        } else {
            mDispatcher.setUsingHardwareDecoding(false);
        }

        /* Bind */
        mStream.setDispatcher(mDispatcher);
        BridaVexActivity context = this;
        mStream.setVideoArrivedEventListener(-1, new NativeBaseObject.VideoArrivedEventListener() {
            @Override
            public void onVideoArrived(NativeBaseObject sender, int channel, long time) {
            	PeerStream ps = (PeerStream)sender;
                // firstFrameGot is kept per stream, so only the first video frame hides the
                // progress bar.
                if (ps.firstFrameGot == false) {
                	ps.firstFrameGot = true;
                	context.sendUIMessage(PlayActivity.PROGRESS_DISMISS);
                }
            }
        });
        mStream.setAudioArrivedEventListener(-1, new NativeBaseObject.AudioArrivedEventListener() {
            @Override
            public void onAudioArrived(NativeBaseObject sender, int channel) {
            }
        });

        // The masks are applied before start, so the stream begins with the right channels. The
        // stream is started only on a fresh start.
        mStream.setChannelMask(videoMask, audioMask);
        if (bStart) {
            mStream.start();
        }
        // Channel name and panel are refreshed through the UI handler, since the panel
        // depends on the peer's channel count.
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
        mHandler.sendEmptyMessage(PANEL_INIT);
        return true;
    }

    private String calculateDownloadRate(long downloadSpeed) {
        int index = 0;
        // The speed is divided by 1024 before the first check. For 3000000 the loop gives 2929 and
        // index 1, then 2, so the result is "2 Mbps"; for 500000 it gives "488 Kbps". Input below
        // 1024 gives "0 Kbps", and an index above 2 gives "".
        do {
            downloadSpeed /= 1024;
            if (downloadSpeed / 1024 < 1)
                break;
            index++;
        } while (true);

        switch (index) {
            case 0:
                return String.format("%d Kbps", downloadSpeed);
            case 1:
                return String.format("%d Mbps", downloadSpeed);
            case 2:
                return String.format("%d Gbps", downloadSpeed);
            default:
                break;
        }
        return "";
    }

    @Override
    public void PeerNativeObjectRelease() {
        try {
            // The stream is released before the dispatcher and audio render it feeds, and each
            // reference is set to null, so a second call does nothing.
            if (mStream != null) {
                Log.e(TAG, "PeerNativeObjectRelease Starting release mStream");
                mStream.release();
                Log.e(TAG, "PeerNativeObjectRelease Ending release mStream");
                mStream = null;
            }
            if (mDispatcher != null) {
                Log.e(TAG, "PeerNativeObjectRelease Starting release mDispatcher");
                mDispatcher.release();
                Log.e(TAG, "PeerNativeObjectRelease Ending release mDispatcher");
                mDispatcher = null;
            }
            if (mAudioRender != null) {
                mAudioRender.release();
                mAudioRender = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void InitializeP2P(P2PApi type) {

        if (null == type) {
            Log.w(TAG, "[InitializeP2P] unknown p2p, user TUTK as default");
            type = P2PApi.TUTK;
        }

        if (m_p2pRobot == null) {
            // The robot is built once. Any tunnel status change destroys the tunnel and reconnects
            // directly as type 2, after status -30006 first puts the last host and port back into
            // m_Bundle.
            m_p2pRobot = P2PRobot.NewInstance(this, type, new IP2PApi.TunnelStateChangeCallback() {
                @Override
                public void onTunnelStatusChanged(int status, int sid) {
                    Log.i(TAG, "[onTunnelStatusChanged]: SID[ " + sid + "] ErrorCode[" + status + "]");
                    if (status == -30006) {
                        m_Bundle.putString("port",
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastPort);
                        m_Bundle.putString("host",
                                ((BridaVexApplication) BridaVexActivity.this.getApplication()).m_sLastHost);
                    }
                    m_p2pRobot.tunnelDestroy();
                    DoConnect(m_Bundle, 2, true);
                }

                @Override
                public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo tunnelSessionInfo) {
                    Log.i(TAG, "[onTunnelSessionInfoChanged] SID[" + tunnelSessionInfo.getSID() + "] Port[" + tunnelSessionInfo.getRemotePort() + "]"
                            + ", localPort["
                            + m_p2pRobot.getLocalPort() + "]");
                }
            });
        }
    }

    private synchronized void updateStreamActive(int active) {
        // The value is stored both here and in the preference, under the activity's lock.
        mStreamActive = active;
        mPreference.setStreamActive(mStreamActive);
    }

    protected void InitializeStreamConfig() {
        try {
            // If reading the initial stream quality resource throws, stream 0 is used.
            updateStreamActive(getResources().getInteger(R.integer.initialStreamQuality));
        } catch (Exception e) {
            updateStreamActive(0);
        }
    }

    private void asycReleaseResource() {
        int nChecks = 0;

        try {
            // Show the plain 1x1 button and hide the PTZ one
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != findViewById(R.id.button_1x1))
                        findViewById(R.id.button_1x1).setVisibility(View.VISIBLE);
                    if (null != findViewById(R.id.button_1x1_ptz))
                        findViewById(R.id.button_1x1_ptz).setVisibility(View.INVISIBLE);
                }
            });
            // Wait for a pending connection to finish
            while (Preparing()) {
                if (nChecks >= 3) {
                    if (m_p2pRobot != null) {
                        m_p2pRobot.tunnelDisconnenct();
                    }
                    return;
                } else {
                    Log.d(TAG, "BridaVex, Waiting for connection finish");
                    nChecks++;
                }
                System.gc();
                Thread.sleep(300);
            }
            // P2P
            if (m_p2pRobot != null) {
                m_p2pRobot.tunnelDisconnenct();
            }

            // Two-way audio is stopped before the native objects are released.
            if (m_bTwoWayActive && mStreamPopup != null) {
                mStreamPopup.DoTwoWayStop(BridaVexActivity.this);
            }
            // Stream
            if (null != mStream && !m_isP2PConnection) {
                Log.d(TAG, "BridaVex, PEERSTREAM_SET_CHANNELS_MASK: videoMask=0, audioMask=0");
                mStream.setChannelMask(0, 0);
            }

            PeerNativeObjectRelease();

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // This runs in its own try, so the peer is still disconnected when the release above
            // throws.
            DoDeleteIfNeeded();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void asycReleaseResourceDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goto configuration DVRs page
                gotoLoginPage();
                // The flag is cleared only after TabsActivity has been started, so home or back
                // pressed in between is ignored.
                m_asycReleasing = false;
            }
        });
    }

    static boolean SocketConnectionTest(String s, int nPort) {
        boolean bp = false;
        Socket sk = null;

        try {
            // A plain TCP connect proves the host and port are reachable. An unresolved host, a
            // port outside 0–65535 or a timeout after 8 seconds is caught and gives false, and a
            // failure to close also turns the result into false.
            int timeoutMs = 8000; // 8 seconds
            SocketAddress sockaddr = new InetSocketAddress(s, nPort);

            sk = new Socket();
            sk.connect(sockaddr, timeoutMs); // This will block no more than
            // timeoutMs
            bp = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sk != null) {
                try {
                    sk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bp = false;
                }
            }

        }
        return bp;
    }

    private void initDebugInfo() {
        try {
            TextView t;
            t = (TextView) findViewById(R.id.tv_debuginfo);
            // Any exception, such as a missing debug view, is ignored.
            t.setText(m_debuginfo);
        } catch (Exception e) {
        }
    }
    
    private void resetDebugInfo() {
    }
    
    private void updateDebugInfo(String s) {
    }

    /* STATUS ICON AND PROGRESS BAR LOCATED ON FULL RIGHT */
    public void updateStatusButton(boolean bNormal) {
        try {                       
            // The state is saved before the views change, so InitializePanel can restore it. The
            // NullPointerException from a missing button is logged.
            m_statusIconNormal = bNormal;
            findViewById(R.id.button_status).setVisibility(bNormal?View.VISIBLE:View.INVISIBLE); //TRUE for VISIBLE       
            findViewById(R.id.button_status_event).setVisibility(bNormal?View.INVISIBLE:View.VISIBLE); //TRUE for INVISIBLE
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "[updateStatusButton] " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 170 answers a two-way start and 171 a two-way stop. Only the first grant result is
        // checked, and the matching action runs when it is granted.
        if (requestCode == REQUEST_PERMISSION_RECORD_AUDIO) {
            if (permissions.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mStreamPopup.DoTwoWayStart(BridaVexActivity.this);
            }
        } else if(requestCode == REQUEST_PERMISSION_RECORD_AUDIO+1){
            if (permissions.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mStreamPopup.DoTwoWayStop(BridaVexActivity.this);
            }
        }
    }
    
    public String getHostFromBundle(){
    	// After a P2P connect these return the local tunnel endpoint written by the connect
    	// handler, not the device's own address.
    	return m_Bundle.getString("host");
    }
    
    public String getPortFromBundle(){
        return m_Bundle.getString("port");
    }
}
