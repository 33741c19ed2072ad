/*
 * Plays back recorded video from a peer, starting at a time taken from the launching intent, and
 * lets the user pause, step, change speed, seek, snapshot and change the channel layout. Two
 * message handlers split the work: mEvent runs peer and stream commands, and mHandler updates
 * views. onCreate reads the start time and channel masks into mPreference, builds the views and
 * both handlers, then posts PEER_INIT_AND_CONNECT, which creates the audio render, media
 * dispatcher and recorded stream and starts it. A seek or a notification start releases and
 * recreates the stream at a new time. Leaving posts PEER_NATIVEOBJECT_RELEASE once; m_stopping
 * keeps the home button and onDestroy from both posting it.
 */
package bridavex.swiftconnection;

import static bridavex.swiftconnection.Event.*;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

public class PlayActivity extends DisplayActivity {
    public static final String TAG = "__PlayActivity__";
    //Peer
    Peer mPeer;

    /**
     * Intent extra keys read only when the "NId" extra is missing or negative; otherwise the
     * notification extras decide time and channel.
     */
    public static final String PLAY_VISUALID = "visualID";      //in preference
    public static final String PLAY_CHANNEL = "channel";        //negative means all channels
    public static final String PLAY_DIVIDE = "divide";          //in preference

    /**
     * Extra keys for the explicit start time; the month value is taken as zero-based, since
     * InitializePlay adds 1 before building the DateTime.
     */
    public static final String PLAY_DATETIME_YEAR = "Y";
    public static final String PLAY_DATETIME_MONTH = "M";
    public static final String PLAY_DATETIME_DAY = "D";
    public static final String PLAY_DATETIME_HOUR = "H";
    public static final String PLAY_DATETIME_MINUTE = "m";
    public static final String PLAY_DATETIME_SENCOND = "S";

    //Play
    Boolean mPlayShow = false;
    /**
     * Current playback position; its getTime() value is treated as seconds by the seek math and
     * convertToFormattedTime. It is assigned under synchronized(this) in each place it is
     * replaced.
     */
    DateTime mPlayTime;
    /**
     * Created in PeerNativeObjectInitialize and nulled in PeerNativeObjectRelease, so every use
     * first checks it for null.
     */
    AudioRender mAudioRender = null;

    //UI
    GLPanel mGLView = null;
    
    //Popup
    PopupWindowStream mStreamPopup;
    PopupWindowDivision mDvisionPopup;
    PopupWindowBackup mBackupPopup;
    //Variables
    double mPlaySpeed = 1.0;
    /**
     * Stream activity index last applied through PEERSTREAM_SET_ACTIVE; StreamStart reapplies it
     * to a new stream, and 1 or 0 picks which stream button is shown.
     */
    int mStreamActive = 0;
    /**
     * True when playback was opened from a notification; then a record list lookup must succeed
     * before the stream starts.
     */
    boolean mIsNotifyPlay = false;
    /**
     * Last state asked for by AUDIO_PLAY or AUDIO_PAUSE. onPause does not change it, so onResume
     * can restore audio only if it was playing.
     */
    boolean mAudioPlaying = false;
    /**
     * Set by the video listener on the first decoded frame; the home button waits longer when it
     * is still false.
     */
    private boolean m_bIsFirstFrame = false;
    /**
     * Set once the home button has posted the release message; it stops onDestroy from posting it
     * again and blocks StreamStart and channel name updates.
     */
    private boolean m_stopping = false;

    //Seek
    long mSeektimeValue = 0;
    /**
     * mSeeking is true from the end of a seek drag until the recreated stream delivers its first
     * frame; mSeektimeValue is the target time, in seconds, of the last seek bar position.
     */
    boolean mSeeking = false;

    /**
     * These codes and the next three are handled by mHandler; PEERSTREAM_SEEK_PLAY is handled by
     * mEvent.
     */
    protected static final int PROGRESS_SHOW = 179;
    protected static final int PROGRESS_DISMISS = 180;
    protected static final int MESSAGE_NO_RECORDED_DATA = 209;
    public static final int HANDLE_STREAM_SETACTIVE = 204;
    public static final int UPDATE_SEEKBAR = 205;
    public static final int PEERSTREAM_SEEK_PLAY = 226;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: mPeer must be set before InitializePlay, which builds DateTime objects
        // with it. The layout must be set before InitializeGLView looks up the panel, and mHandler
        // must exist before the connect message, which posts to it.
        super.onCreate(savedInstanceState);
        
        InitScreenshot();
        
        BridaVexApplication application = (BridaVexApplication)getApplication();
        mPeer = application.getPeer();

        // reset flag 
        application.m_bForceNoDisconnect = false;  
        
        InitializePlay();

        setContentView(R.layout.page_play);
        InitializeGLView();

        // Runs peer and stream commands apart from the view code. Each case calls straight into
        // mStream, mDispatcher or mAudioRender.
        mEvent = new Event(this, true) {

            @Override
            public void HandleMessage(Message msg) {
                

                switch (msg.what) {
                    //Player
                    case PEER_INIT_AND_CONNECT:
                        Log.i("__Event__", "PEER_INIT_AND_CONNECT");
                        PeerNativeObjectInitialize(true);
                        // Sets up the GL layout from the channel count and the divide and visual
                        // ID chosen by SetChannel or SetChannelNotification.
                        mGLView.initializeVisual(mPeer.getChannels().length, mPreference.getDivide(), mPreference.getVisualID());
                        break;
                    case PEERSTREAM_SET_ACTIVE: //pause, play
                        Log.i("__Event__", "PEERSTREAM_SET_ACTIVE="+msg.arg1 );
                        // Skipped when no stream exists yet. Otherwise the same value goes to the
                        // stream, the dispatcher's setHQ and mStreamActive, and mHandler then
                        // swaps the stream buttons.
                        if ( mStream == null )
                            break;
                        mStream.setActive(msg.arg1);
                        mDispatcher.setHQ(msg.arg1);
                        updateStreamActive(msg.arg1);
                        sendUIMessage(HANDLE_STREAM_SETACTIVE, msg.arg1);
                        break;
                    case PEERSTREAM_SET_CHANNELS_MASK:  //channel mask
                        Log.i("__Event__", "Play_PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask="+msg.arg2 );
                        mStream.setChannelMask(msg.arg1, msg.arg2);
                        break;
                    case PEERSTREAM_SET_SPEED:
                        Log.i("__Event__", "PEERSTREAM_SET_SPEED=" + Integer.toString(msg.arg1) );
                        mStream.setSpeed(msg.arg1);
                        break;
                    case PEERSTREAM_PLAY:
                        Log.i("__Event__", "PEERSTREAM_PLAY");
                        mStream.play();
                        break;
                    case PEERSTREAM_PAUSE:
                        Log.i("__Event__", "PEERSTREAM_PAUSE");
                        mStream.pause();
                        break;
                    case PEERSTREAM_STEP:
                        Log.i("__Event__", "PEERSTREAM_STEP");
                        mStream.step();
                        break;
                    // mAudioPlaying records the request, so onResume knows whether to restart
                    // audio.
                    case AUDIO_PLAY:
                        Log.i("__Event__", "AUDIO_PLAY");
                        if ( mAudioRender != null ) {
                            mAudioPlaying = true;
                            mAudioRender.play();
                        }
                        break;
                    case AUDIO_PAUSE:
                        Log.i("__Event__", "AUDIO_PAUSE");
                        if ( mAudioRender != null ) {
                            mAudioPlaying = false;
                            mAudioRender.pause();
                        }
                        break;

                    case PEER_NATIVEOBJECT_RELEASE:
                        Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
                        PeerNativeObjectRelease();
                        break;
                        
                    case PEERSTREAM_SEEK_PLAY:
                        Log.i("__Event__", "play, PEERSTREAM_SEEK_PLAY");
                        // obj carries the boxed Long seek target set in onStopTrackingTouch.
                        StreamSeekPlay((long)msg.obj);
                        break;
                }
            }
        };

        m_bIsFirstFrame = false;
        // Creates mHandler before any message is posted to it by the two lines below.
        InitialzeAndHandleMessage();
        InitializePanel();

        // The progress bar stays up until the first video frame arrives and PROGRESS_DISMISS hides
        // it.
        mHandler.sendEmptyMessage(PROGRESS_SHOW); // show progress dialog
        mEvent.sendEmptyMessage(PEER_INIT_AND_CONNECT); // do connection

        Log.d(TAG, "[onCreate] end");
    }

    public void setZoomable(boolean enable){
        if ( mGLView != null ) {
            mGLView.setZoomable(enable);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts audio only if it was playing before onPause paused it.
        if ( mAudioRender != null && mAudioPlaying == true ) {
            mAudioRender.play();
        }

        // if not self sender then do notification
        if (getIntent().getStringExtra("NSender")==null && mHasNotification) {
            // Runs when the intent has no NSender extra (it was not sent by doNotification) and a
            // notification is pending. The flag is cleared first, so each pending notification is
            // handled once.
            mHasNotification = false;
            onNotificationConfirm(getIntent(),this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if ( mAudioRender != null )
            mAudioRender.pause();
        
        // mGLView is bound in onCreate before this can run.
        mGLView.OnAppPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops pending view updates so none runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        
        // Posts the release only when the home button has not already done so.
        if (!m_stopping) {
            mEvent.sendEmptyMessage(PEER_NATIVEOBJECT_RELEASE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again creates new views, so the GL panel reference and every
        // listener must be bound again.
        setContentView(R.layout.page_play);
        InitializeGLView();
        InitializePanel();

        // mPlayShow is true while paused (play button shown), so the button state survives
        // rotation.
        findViewById(R.id.button_play_pause).setVisibility(mPlayShow?View.INVISIBLE:View.VISIBLE);
        findViewById(R.id.button_play_play).setVisibility(mPlayShow?View.VISIBLE:View.INVISIBLE);
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }

    /**
     * Fills mPlayTime and the channel preferences from the intent extras. A negative or missing
     * "NId" takes the explicit date fields and channel layout. Otherwise the notification extras
     * give an epoch time in seconds and one channel.
     */
    private void InitializePlay(){

        mPreference = new Preference();
        Bundle NeededBundle = this.getIntent().getExtras();
        if(NeededBundle!=null) {
            if(NeededBundle.getInt("NId", -1)<0){
                synchronized (this) {
                    // Adds 1 to the stored month, so the extra holds a zero-based month, like
                    // Calendar.
                    mPlayTime = new DateTime (NeededBundle.getInt(PLAY_DATETIME_YEAR), NeededBundle.getInt(PLAY_DATETIME_MONTH)+1, NeededBundle.getInt(PLAY_DATETIME_DAY),
                            NeededBundle.getInt(PLAY_DATETIME_HOUR), NeededBundle.getInt(PLAY_DATETIME_MINUTE), NeededBundle.getInt(PLAY_DATETIME_SENCOND), true, mPeer);
                }
                mIsNotifyPlay = false;
                SetChannel(NeededBundle.getInt(PLAY_CHANNEL), NeededBundle.getInt(PLAY_DIVIDE), NeededBundle.getInt(PLAY_VISUALID));

                Log.e(TAG, String.format("PeerStream Begin PlayTime = %d", mPlayTime.getTime()));
            }
            else{
                Calendar calendar = Calendar.getInstance();
                // "NDateTime" holds seconds, so it is scaled to milliseconds; Calendar then splits
                // it in the default time zone, and its zero-based month gets 1 added below.
                calendar.setTimeInMillis(NeededBundle.getLong("NDateTime")*1000);  // second to millisecond

                try {
                    synchronized (this) {
                        mPlayTime = new DateTime ( calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), true, mPeer);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERROR in InitializePlay");
                    e.printStackTrace();
                }

                // With this flag set, PeerNativeObjectInitialize snaps the start time to a
                // recorded minute before creating the stream.
                mIsNotifyPlay = true;
                SetChannelNotification(NeededBundle.getInt("NChannel"));

            }
        }

        // Starts the seek target at the initial play time; mPlayTime must have been set by one of
        // the branches above.
        mSeektimeValue = mPlayTime.getTime();
    }

    /**
     * Binds every control on the current layout. It runs in onCreate and again after each
     * configuration change, since those views are new each time.
     */
    private void InitializePanel(){
        ImageButton button_home = (ImageButton)findViewById(R.id.button_home);
        button_home.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // If no frame has arrived yet, waits 1.5 s on this thread before posting the
                // release.
                if(!m_bIsFirstFrame) {
                    Log.w(TAG, "leave play but first frame is not ready....");
                    try {
                        Thread.sleep(1500);
                    } catch (Exception e) {
                    }
                }

                // send again
                if (!m_stopping) {
                    // The flag is set right after posting, so a second click, or onDestroy, does
                    // not post the release again.
                    mEvent.sendEmptyMessage(PEER_NATIVEOBJECT_RELEASE);
                    m_stopping = true;
                }
                try {
                    // Gives the release message a second to run before finish() starts tearing
                    // down the activity.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
        });

        ImageButton button_snapshot = (ImageButton)findViewById(R.id.button_snapshot);
        button_snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces snapshots: m_nClickThreshold is in milliseconds and is scaled to
                // nanoseconds to compare with System.nanoTime(). A previous time of 0 means no
                // snapshot yet. For example, a threshold of 500 skips clicks less than 500,000,000
                // ns apart.
                long now = System.nanoTime();
                if (0 != m_nPreviousTime && now - m_nPreviousTime <= m_nClickThreshold * 1000000) {
                    // Skip in threshold time
                    return;
                }

                findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);

                // Shows the flash panel and fades it from opaque to clear; the listener hides it
                // again when the fade ends.
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(m_nAnimDuration);
                animation.setAnimationListener(new AnimationListener() {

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
                findViewById(R.id.pnlFlash).startAnimation(animation);

                m_nPreviousTime = now;

                // The saved time is updated before the snapshot call, so the throttle counts from
                // this click.
                mGLView.DoSnapshot(m_screenshotConf);
            }
        });

        TextView button_play_rewind = (TextView)findViewById(R.id.button_play_rewind);
        TextView button_play_pause = (TextView)findViewById(R.id.button_play_pause);
        TextView button_play_play = (TextView)findViewById(R.id.button_play_play);
        TextView button_play_forward = (TextView)findViewById(R.id.button_play_forward);
        TextView button_play_step = (TextView)findViewById(R.id.button_play_step);
        TextView button_play_backup = (TextView)findViewById(R.id.button_play_backup);
        TextView button_play_mainStream = (TextView)findViewById(R.id.button_play_mainStream);
        TextView button_play_subStream = (TextView)findViewById(R.id.button_play_subStream);
        TextView button_play_seek = (TextView)findViewById(R.id.button_play_seek);

        // Pausing swaps the buttons and sets mPlayShow, which onConfigurationChanged reads to
        // restore them.
        button_play_pause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = PEERSTREAM_PAUSE;
                mEvent.sendMessage(msg);
                v.setVisibility(View.INVISIBLE);
                findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
                mPlayShow = true;
            }
        });
        button_play_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                // After rewind or forward, play resets the speed to 1 with PEERSTREAM_SET_SPEED
                // instead of sending PEERSTREAM_PLAY.
                if(mPlaySpeed !=1.0){
                    mPlaySpeed = 1.0;
                    msg.what = PEERSTREAM_SET_SPEED;
                    msg.arg1 = (int)mPlaySpeed;
                }else{
                    msg.what = PEERSTREAM_PLAY;
                }
                mEvent.sendMessage(msg);
                v.setVisibility(View.INVISIBLE);
                findViewById(R.id.button_play_pause).setVisibility(View.VISIBLE);
                mPlayShow = false;
            }
        });
        button_play_rewind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = PEERSTREAM_SET_SPEED;

                // Speed cycles: reverse speeds double until -32 and then wrap to -2 (-2, -4, -8,
                // -16, -32, -2). A forward speed other than 1 is negated (4 becomes -4), and
                // normal speed 1 becomes -2. arg1 takes the value cut to int.
                if(mPlaySpeed<0){
                    mPlaySpeed = (mPlaySpeed !=-32)? mPlaySpeed*2 : -2;
                }else{
                    mPlaySpeed = (mPlaySpeed !=1.0)? -mPlaySpeed : -2;
                }
                msg.arg1 = (int)mPlaySpeed;
                mEvent.sendMessage(msg);
                Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + "x", Toast.LENGTH_LONG);

                // Any speed change shows the play button, so the next play click returns to speed
                // 1.
                if (findViewById(R.id.button_play_play).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);
                    mPlayShow = true;
                }
                Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + " x", Toast.LENGTH_LONG).show();
            }
        });
        button_play_forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = PEERSTREAM_SET_SPEED;

                // Forward speeds double until 32 and then wrap to 2 (1, 2, 4, 8, 16, 32, 2). A
                // reverse speed is negated instead, so -8 becomes 8.
                if(mPlaySpeed>0){
                    mPlaySpeed = (mPlaySpeed !=32)? mPlaySpeed*2 : 2;
                }else{
                    mPlaySpeed = -mPlaySpeed;
                }
                msg.arg1 = (int)mPlaySpeed;
                mEvent.sendMessage(msg);

                if (findViewById(R.id.button_play_play).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);
                    mPlayShow = true;
                }
                Toast.makeText(v.getContext(), Double.toString(mPlaySpeed) + " x", Toast.LENGTH_LONG).show();
            }
        });
        button_play_step.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = PEERSTREAM_STEP;
                mEvent.sendMessage(msg);
            }
        });
        button_play_backup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackupPopup.show(v);
            }
        });
        button_play_mainStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mStreamPopup != null )
                    mStreamPopup.show(v);
            }
        });
        // Only one of the two stream buttons is visible, picked by mStreamActive (1 shows main, 0
        // shows sub); both open the same popup.
        button_play_mainStream.setVisibility(mStreamActive == 1?View.VISIBLE:View.INVISIBLE);
        button_play_subStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mStreamPopup != null )
                    mStreamPopup.show(v);
            }
        });
        button_play_subStream.setVisibility(mStreamActive == 0?View.VISIBLE:View.INVISIBLE);

        button_play_seek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: passes true while the normal row is shown, which switches to the seek
                // row.
                switchToSeekLayout(findViewById(R.id.normalRow).getVisibility() == View.VISIBLE);
            }
        });


        final TextView seekTime = (TextView)findViewById(R.id.tv_play_seekTime);
        final SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar_play_seek);
        // The middle of the bar stands for the current play time, so the bar is centred each time
        // the panel is built.
        seekbar.setProgress(seekbar.getMax()/2);
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // map progress [0, max] linearly onto play time +/- 1200
                long MaxProgress = seekBar.getMax();
                // Linear map from progress onto [T-1200, T+1200] seconds, where T is mPlayTime.
                // The terms cancel to progress*2400/max + T-1200. With max 100: progress 0 gives
                // T-1200, 50 gives T, and 100 gives T+1200.
                long Progress_Basis = 0-(MaxProgress/2);
                long Time_Basis = mPlayTime.getTime()-1200;
                long Progress_Vector = MaxProgress-(MaxProgress/2);
                long Time_Vector = (mPlayTime.getTime()+1200)-Time_Basis;
                long result = ((int)(progress-(MaxProgress/2))-Progress_Basis)*(Time_Vector);

                try {
                    // The divisor works out to max, so a zero max throws here and is only logged,
                    // leaving mSeektimeValue unchanged.
                    result = result/(Progress_Vector-Progress_Basis);
                    result += Time_Basis;

                    String timeStr = convertToFormattedTime(result);

                    //for Seek
                    mSeektimeValue = result;

                    // Shows the target time while dragging, in the device time zone.
                    seekTime.setText(timeStr);
                } catch (ArithmeticException e) {
                    e.printStackTrace();
                    Log.e("__PlayActivity__", "[ERROR] scale progress to play time");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Shows the current target as soon as a drag begins, before any progress change.
                String timeStr = convertToFormattedTime(mSeektimeValue);
                //SetTime
                seekTime.setText(timeStr);

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // disable seeker
                Message message = Message.obtain();
                // Tells mHandler to disable the bar and set mSeeking until the new stream delivers
                // its first frame. The obj field set here is not read by that handler.
                message.what = UPDATE_SEEKBAR;
                message.obj = mSeektimeValue;
                message.arg1 = 1; // seeking

                mHandler.sendMessage(message);

                // send seek message
                Message msg = Message.obtain();
                msg.what = PEERSTREAM_SEEK_PLAY;
                // Autoboxing takes the current target into a Long here. Recentring the bar below
                // can run onProgressChanged and overwrite mSeektimeValue, but it cannot change
                // this value.
                msg.obj = mSeektimeValue;

                mEvent.sendMessage(msg);

                // Recentres the bar for the next seek, which will again be measured around
                // mPlayTime.
                seekBar.setProgress(seekBar.getMax()/2);



            }

        });






        // In landscape, the screen width is split into childCount+1 equal slots: the normal row
        // gets childCount of them and the seek button one. For example, width 1920 with 7 children
        // gives 240 px slots, a 1680 px row and a 240 px seek button.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            ViewGroup normalRow = (ViewGroup)findViewById(R.id.normalRow);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            int sh = dm.heightPixels;
            int sw = dm.widthPixels;
            Log.d(TAG, "sh="+sh+", sw= "+sw);

            final int intervalWidth = sw/(normalRow.getChildCount()+1);


            normalRow.setLayoutParams(new FrameLayout.LayoutParams((intervalWidth)*(normalRow.getChildCount()), ViewGroup.LayoutParams.WRAP_CONTENT));
            Log.d(TAG, "..............2");
            button_play_seek.setLayoutParams(new LinearLayout.LayoutParams(intervalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        // Runs last, so it can attach the division and backup listeners to the views just bound.
        InitializePopup();

    }

    private void InitializePopup() {
        //Popup
        if ( mStreamPopup == null ) {
            // Popups are created once and kept across rotations; two-way audio is turned off for
            // this screen.
            mStreamPopup = new PopupWindowStream(this, R.layout.popup_stream);
            mStreamPopup.enableTwoway(false);
        }
        if ( mDvisionPopup == null )
            mDvisionPopup = new PopupWindowDivision(this, R.layout.popup_division);
        if ( mBackupPopup == null )
            mBackupPopup = new PopupWindowBackup(this, R.layout.popup_backup, mPlayTime);
        
        // for screen rotate
        if ( mDvisionPopup.isShowing() )
            mDvisionPopup.dismiss();
        
        // A popup left open across a rotation is tied to the old views, so any open popup is
        // closed here.
        if ( mBackupPopup.isShowing() )
            mBackupPopup.dismiss();
        
        if ( mStreamPopup.isShowing() )
            mStreamPopup.dismiss();


        
        ((TextView)findViewById(R.id.button_play_division)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDvisionPopup.show(v);
            }
        });
        ((TextView)findViewById(R.id.button_play_backup)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackupPopup.show(v);
            }
        });
    }

    /**
     * Must run after each setContentView, since the panel view is replaced every time.
     */
    private void InitializeGLView() {

        mGLView = (GLPanel)findViewById(R.id.glpanel);
    }

    private void switchToSeekLayout(boolean seekStatus) {

        // seekStatus true shows the seek row in place of the normal row.
        findViewById(R.id.normalRow).setVisibility(seekStatus?View.INVISIBLE:View.VISIBLE);
        findViewById(R.id.seekRow).setVisibility(seekStatus?View.VISIBLE:View.INVISIBLE);

        // In portrait the forward, step and backup buttons are also hidden while seeking.
        if(Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation){
            findViewById(R.id.normalRow).setVisibility(seekStatus?View.INVISIBLE:View.VISIBLE);
            findViewById(R.id.seekRow).setVisibility(seekStatus?View.VISIBLE:View.INVISIBLE);
            findViewById(R.id.button_play_forward).setVisibility(seekStatus?View.INVISIBLE:View.VISIBLE);
            findViewById(R.id.button_play_step).setVisibility(seekStatus?View.INVISIBLE:View.VISIBLE);
            findViewById(R.id.button_play_backup).setVisibility(seekStatus?View.INVISIBLE:View.VISIBLE);
        }



    }

    private void InitialzeAndHandleMessage() {

        // Handles only view updates posted from this activity, the event thread and the stream
        // listeners; every message is reported as handled.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case PROGRESS_SHOW:
                        Log.i(TAG, "PROGRESS_SHOW");
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        break;
                    case PROGRESS_DISMISS:
                        Log.i(TAG, "PROGRESS_DISMISS");
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        break;
                    case CHANNELNAME_SET:
                        Log.i(TAG, "CHANNELNAME_SET");
                        // Once leaving has begun, the channel name is no longer updated.
                        if (!m_stopping) {
                            ((TextView) findViewById(R.id.text_channelName))
                                    .setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
                        }
                        break;
                    case HANDLE_STREAM_SETACTIVE:
                        Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
                        findViewById(R.id.button_play_mainStream).setVisibility(msg.arg1 == 1?View.VISIBLE:View.INVISIBLE);
                        findViewById(R.id.button_play_subStream).setVisibility(msg.arg1 == 0?View.VISIBLE:View.INVISIBLE);
                        break;
                    case UPDATE_SEEKBAR:
                        Log.i(TAG, "UPDATE_SEEKBAR");
                        //seekbar
                        boolean seeking = (msg.arg1==1)?true:false;

                        findViewById(R.id.seekbar_play_seek).setEnabled(!seeking);

                        ((TextView)findViewById(R.id.tv_play_seekTime)).setText("");

                        mSeeking = seeking;
                        break;
                    // Posted when a notification start finds no recorded minutes for the day; the
                    // screen closes.
                    case MESSAGE_NO_RECORDED_DATA:
                        Log.i(TAG, "MESSAGE_NO_RECORD_DATA");
                        finish();
                        break;
                }

                return true;
            }
        });

    }

    /**
     * Fills mPreference with divide, visual ID and channel bit masks. A -1 divide or visual ID
     * means derive them: a channel of 0 or more gives single view, and a negative channel picks a
     * grid from the channel count. Otherwise the values are used as given, and channel is taken to
     * be a video bit mask already.
     */
    void SetChannel(int channel, int divide, int visualID){
        if ( -1 == divide || -1 == visualID ) {
            int channelNumber = 0;
            // In single view channelNumber stays 0; only the multi-view branch below needs it.
            if( channel >= 0 ){
                divide = 1;
            } else {
                channelNumber = ((BridaVexApplication) getApplication()).getPeer().getChannels().length;
                // The grid is the smallest of 4, 9 or 16 cells that fits the listed counts: 3
                // channels give 4, 7 give 9, and 20 give 16.
                switch (channelNumber) {
                    case 2:
                    case 3:
                    case 4:
                        divide = 4;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        divide = 9;
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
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
                        divide = 16;
                        break;
                    // Other counts only log, so divide keeps the value it was passed.
                    default:
                        Log.e(TAG, "unspport multi-divide");
                }

            }
            mPreference.setDivide(divide);

            // One channel is shown: its bit is both masks, so channel 3 gives 1 << 3 = 8 for video
            // and audio.
            if ( 1 == divide ) {
                int chbits = 1 << channel;
                mPreference.setVisualID(channel);
                mPreference.setVideoChbits(chbits);
                mPreference.setAudioChBits(chbits);
            } else {
                // Multi view starts at visual 0 and sets the low channelNumber bits of the video
                // mask; 6 channels give 0b111111 = 63. The audio mask is not set in this branch.
                mPreference.setVisualID(0);
                int chbits = 0;
                for (int i=0; i<channelNumber; i++) {
                    chbits |= (1 << i);
                }
                mPreference.setVideoChbits(chbits);
            }
        } else {
            // Audio follows the given mask only in single view; in grid views audio is off.
            mPreference.setDivide(divide);
            mPreference.setVisualID(visualID);
            mPreference.setVideoChbits(channel);
            if ( divide == 1 )
                mPreference.setAudioChBits(channel);
            else
                mPreference.setAudioChBits(0);
        }
    }

    /**
     * The notification form of SetChannel: it always derives the layout from the single channel
     * extra, with the same channel-count table and masks.
     */
    void SetChannelNotification(int channel){
        int channelcount = 0;
        int divide = 0;
        // divide starts at 0, so a channel count missing from the table leaves divide at 0.
        if( channel >= 0 ){
            divide = 1;
        } else {
            channelcount = ((BridaVexApplication) getApplication()).getPeer().getChannels().length;
            switch (channelcount) {
                case 2:
                case 3:
                case 4:
                    divide = 4;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    divide = 9;
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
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
                    divide = 16;
                    break;
                default:
                    Log.e(TAG, "unspport multi-divide");
            }
        }
        // Unlike SetChannel, the multi-view branch below also leaves the audio mask as it was.
        mPreference.setDivide(divide);

        if ( 1 == divide ) {
            int chbits = 1 << channel;
            mPreference.setVisualID(channel);
            mPreference.setVideoChbits(chbits);
            mPreference.setAudioChBits(chbits);
        } else {
            mPreference.setVisualID(0);
            int chbits = 0;
            for (int i=0; i<channelcount; i++) {
                chbits |= (1 << i);
            }
            mPreference.setVideoChbits(chbits);
        }
    }

    @Override
    public int getOnTouchChannel(int x, int y) {
        // Single view has no grid cells, so it reports -1; otherwise the GL panel maps the point
        // to a channel.
        return ((mPreference.getDivide()==1)?-1:(mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y)));
    }

    @Override
    public void gotoNextVisual(int divide, int visualID) {
        // The channel name is refreshed only when the panel reports that it changed visual.
        if ( !mGLView.nextVisual(divide, visualID) )
            return;

        mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }

    @Override
    public void gotoNextVisual(int divide) {
        mGLView.nextVisual(divide);
        mHandler.sendEmptyMessage(CHANNELNAME_SET);

    }
    @Override
    public boolean PeerNativeObjectInitialize(boolean bConnect) {
        // Runs on the event handler for PEER_INIT_AND_CONNECT and shows the progress bar again
        // before the slower native setup.
        mHandler.sendEmptyMessage(PROGRESS_SHOW); // show progress dialog

        mAudioRender = new AudioRender();

        // The dispatcher gets the channel count, the processor count, the GL panel and the audio
        // render, and is attached to each stream created later.
        int nProcessor = BridaVexApplication.GetAvailableProcessorNumber();
        mDispatcher = new MediaDispatcher(this, mPeer.getChannels().length, nProcessor, mGLView, mAudioRender);

        // for notification: the record list picks the recorded minute before the stream opens at it
        boolean recorded = mIsNotifyPlay && RecvRecordList();
        // Because of && the record list is fetched only for notification starts, and it may move
        // mPlayTime. Passing mPlayTime itself makes StreamCreate's shift zero, so the stream opens
        // at that time.
        StreamCreate(mPlayTime.getTime());

        // A notification start with no recording that day finishes the activity through mHandler
        // instead of starting a stream. The method returns true in every case.
        if(mIsNotifyPlay){
            if(recorded)
                StreamStart();
            else
                mHandler.sendEmptyMessage(MESSAGE_NO_RECORDED_DATA);
        } else{
            StreamStart();
            Log.e(TAG, String.format("PeerStream PlayTime = %d", mPlayTime.getTime()));
        }

        return true;
    }

    /**
     * Called from the stream error listener; it flags the error on the application and hands it on
     * there.
     */
    void DoErrorOccurred() {
        // set flag
        ((BridaVexApplication)getApplication()).m_bErrOccurred = true;
        // send logout
        ((BridaVexApplication)getApplication()).OnErrorOccured();
    }

    @Override
    public void PeerNativeObjectRelease() { // NativeObject stop
        // Stops the stream first; the dispatcher and audio render it feeds are released after it,
        // each only if present, and then set to null.
        StreamRelease();

        if ( mDispatcher != null ) {
            mDispatcher.release();
            mDispatcher = null;
        }

        if ( mAudioRender != null ) {
            mAudioRender.release();
            mAudioRender = null;
        }

        // Event Release
        if (mEvent != null) {
            // mEvent is released and set to null here, so nothing may post to it after this.
            mEvent.release();
            mEvent = null;
        }

        mHandler.sendEmptyMessage(177);
        
    }

    protected void StreamStart(){
        // Skipped once leaving has begun. Activity state and channel masks must be set before
        // start(), which begins delivery to the dispatcher.
        if (!m_stopping) {
            mStream.setActive(mStreamActive);
            mStream.setChannelMask(mPreference.getVideoChbits(), mPreference.getAudioChBits());
            mStream.start(); // start after prepared

            // for update channel name
            mHandler.sendEmptyMessage(CHANNELNAME_SET);
        }
    }

    /**
     * Replaces any existing stream with a new recorded stream at nTimeChanged, in seconds. The
     * play time is moved by the difference from its current value: with mPlayTime at 1000 and a
     * target of 1300, the shift is 300 and mPlayTime becomes 1300.
     */
    protected void StreamCreate(long nTimeChanged){
        Log.d(TAG, "StreamCreate");

        // Releases the old stream first, so its listeners stop before the new one is set up.
        if ( mStream != null ) StreamRelease();

        mStream = new PeerStream();
        synchronized (this) {
            // The shift is cut to int for add(), which is enough for the ±1200 second seek range.
            long st = nTimeChanged - mPlayTime.getTime();
            mPlayTime = mPlayTime.add((int) st);
            Log.d(TAG, "st= "+mSeektimeValue+", shift= "+st+", pt= "+mPlayTime.getTime());
        }

        // Creates the stream through the peer at mPlayTime and attaches the dispatcher. The
        // listeners below are then added; none is attached before creation.
        mEvent.Peer().createRecordedStream(mPlayTime, mStream);
        mStream.setDispatcher( mDispatcher );



        mStream.setVideoArrivedEventListener(-1, new NativeBaseObject.VideoArrivedEventListener() {
            @Override
            public void onVideoArrived(NativeBaseObject sender, int channel, long timestamp) {

                PeerStream stream = (PeerStream)sender;
                // Each new stream has its own firstFrameGot, so this block runs once per stream,
                // including after each seek. It hides the progress bar, marks the first frame and
                // ends seek mode.
                if ( !stream.firstFrameGot ) {
                    stream.firstFrameGot = true;

                    mHandler.sendEmptyMessage(PROGRESS_DISMISS); // dismiss progress dialog

                    m_bIsFirstFrame = true;

                    if (mSeeking) {
                        // re-enable seeker
                        Message message = Message.obtain();
                        message.what = UPDATE_SEEKBAR;
                        message.arg1 = 0; // not seeking

                        mHandler.sendMessage(message);
                    }

                }
            }
        });

        mStream.setAudioArrivedEventListener(-1, new NativeBaseObject.AudioArrivedEventListener() {
            @Override
            public void onAudioArrived(NativeBaseObject sender, int channel) {
            }
        });


        // Any stream error sets the application error flag and calls its error handler.
        mStream.setErrorOccurredListener(-1,new NativeBaseObject.ErrorOccurredListener() {
            @Override
            public void onErrorOccurred(NativeBaseObject sender, int channel, ErrorOccurredEventArgs eventArgs) {
                Log.i(TAG, "onErrorOccurred !!!!!!!!!!!!!!!!!!!!!");
                DoErrorOccurred();
            }
        });

    }
    protected void StreamRelease(){
        if ( mStream != null ) {
            Log.d(TAG, "StreamRelease");
            // remove event
            mStream.deleteStreamListener();

            // Listeners are removed before release() so no callback arrives while the stream is
            // being torn down.
            mStream.release();
            mStream = null;
        }
    }
    /**
     * Runs on the event handler for PEERSTREAM_SEEK_PLAY: shows progress, rebuilds the stream at
     * the target and starts it with the current masks.
     */
    protected void StreamSeekPlay( long nTimeChanged ) {
        Log.d(TAG, "StreamSeekPlay");
        mHandler.sendEmptyMessage(PROGRESS_SHOW); // show progress dialog
        StreamCreate(nTimeChanged);
        StreamStart();
    }

    /**
     * Snaps mPlayTime to the latest recorded minute at or before the requested minute of that day.
     * Returns false only when the day has no recordings; otherwise it returns true, and the record
     * list is released on both paths.
     */
    protected boolean RecvRecordList(){

        PeerRecordList mRecordList = new PeerRecordList();
        mEvent.Peer().createRecordList(mRecordList);

        TimeSpan[] mTimeStamps = mRecordList.getRecordedMinutesOfDay(mPlayTime.getYear(),mPlayTime.getMonth(), mPlayTime.getDay());
        if(mTimeStamps.length<=0)
        {
            mRecordList.release();
            return false;
        }
        else{
            // Times are compared in minutes since midnight. Asking for 10:07 (607) with recordings
            // at 590, 605 and 620 gives differences 17, 2 and -13. Negatives are skipped, so 605
            // is picked and play starts at 10:05:00.
            int MeMinutes = (mPlayTime.getHour()*60)+mPlayTime.getMinute();
            int TimeSubstract = Integer.MAX_VALUE;
            int MinutesKey = 0;
            for(int i=0;i<mTimeStamps.length;i++){
                int RecordTime = (mTimeStamps[i].getHours()*60)+mTimeStamps[i].getMinutes();
                int result = MeMinutes-RecordTime;
                if(result>=0){
                    if(result<TimeSubstract){
                        TimeSubstract=result;
                        MinutesKey = i;
                    }
                }

            }

            //RESET
            // A requested minute that was recorded keeps its time. Otherwise seconds are reset to 0
            // so playback starts at the top of the picked recorded minute.
            if(TimeSubstract != 0) {
                synchronized (this) {
                    // If every recorded minute is later than the request, no difference is
                    // non-negative and MinutesKey stays 0, so the first listed minute is used.
                    mPlayTime = new DateTime(mPlayTime.getYear(), mPlayTime.getMonth(), mPlayTime.getDay(), mTimeStamps[MinutesKey].getHours(),
                            mTimeStamps[MinutesKey].getMinutes(), 0, true, mEvent.Peer());
                }
            }

            mRecordList.release();
            return true;
        }
    }

    @Override
    public void doNotification(Intent msg){
        Intent NintentRedirect = null;

        // Compares against the host and port saved on the application preference; a missing host
        // or port extra is not checked for null.
        Preference preference = ((BridaVexApplication)getApplication()).getPreference();
        // The same host and port means the notification belongs to this DVR, so PlayActivity is
        // reopened. Any other host goes through BridaVexActivity with the credentials so it can
        // connect first.
        if( (preference.getHost().compareTo(msg.getStringExtra("host")) == 0) &&
                (preference.getPort().compareTo(msg.getStringExtra("port")) == 0) ){
            NintentRedirect = new Intent(this, PlayActivity.class);
        }
        else{
            // The login screen receives the credentials and target from the notification, so it
            // can connect to that host first.
            NintentRedirect = new Intent(this, BridaVexActivity.class);
            // save into local
            NintentRedirect.putExtra("_id", msg.getStringExtra("_id"));
            NintentRedirect.putExtra("user", msg.getStringExtra("user"));
            NintentRedirect.putExtra("password", msg.getStringExtra("password"));
            NintentRedirect.putExtra("host", msg.getStringExtra("host"));
            NintentRedirect.putExtra("port", msg.getStringExtra("port"));

            String Nmethod = msg.getStringExtra("method");
            // A missing or empty method falls back to the connectDVR string resource.
            if (Nmethod == null || Nmethod.equals("")) {
                NintentRedirect.putExtra("method", getResources().getString(R.string.connectDVR));
            } else {
                NintentRedirect.putExtra("method", Nmethod);
            }
        }
        // CLEAR_TOP with SINGLE_TOP reuses an instance already on the task stack instead of
        // stacking a new one.
        NintentRedirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Marks the intent as sent from here, so onResume on the receiving PlayActivity skips
        // notification handling. "NId" is passed on, defaulting to -1.
        NintentRedirect.putExtra("NSender", getComponentName().getShortClassName());
        NintentRedirect.putExtra("NId", msg.getIntExtra("NId", -1));


        startActivity(NintentRedirect);
    }

    // update stream active
    private synchronized void updateStreamActive(int active) {
        // Synchronized because it is called from the event handler, while the stream buttons read
        // mStreamActive when the panel is built.
        mStreamActive = active;
    }

    @Override
    public void onBackPressed() {
    }

    private String convertToFormattedTime(long timestamp){
        // The timestamp is in seconds, so it is scaled to milliseconds and formatted in the
        // device's default time zone.
        Date date = new Date(timestamp*1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());

        return formatter.format(date);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On request code 170 a grant starts two-way audio through the stream popup, and on 171 a
        // grant stops it; a denial does nothing.
        if (requestCode == 170) {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mStreamPopup.DoTwoWayStart(this);
            }
        }
        else if (requestCode == 171) {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mStreamPopup.DoTwoWayStop(this);
            }
        }
    }
}
