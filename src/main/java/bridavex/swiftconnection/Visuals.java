/*
 * Builds page layouts of 1, 4, 9 and 16 cells (Visual objects) for a panel and channel count, and
 * keeps the page on screen in the activity's preference as a divide, a visual ID and video and
 * audio channel bitmasks. The constructor sizes the drawing area from the rotation, then creates
 * only the grids the channel count calls for. The next* methods move to another page or layout,
 * write the new divide, ID and masks back to the preference, and post PEERSTREAM_SET_CHANNELS_MASK
 * to the activity's event so streaming follows. nextVisaul, getvideoChbits, getView and getVisual
 * lock this object while they read or write these arrays and the preference.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.os.Message;
import android.util.Log;

public class Visuals {
	public static final String TAG = "__Visuals__";	

	/**
	 * Page arrays per layout; each stays null unless the constructor's channel-count switch
	 * creates it.
	 */
	protected Visual[] m1x1Visual;
	protected Visual[] m2x2Visual;
	protected Visual[] m3x3Visual;
	protected Visual[] m4x4Visual;
	
	protected DisplayActivity mContext;	
	int mChannels;
	/**
	 * Rotation 1 fills the panel width with a 4:3 area, so an 800-pixel panel gives 800x600 at
	 * left 0; rotation 2 uses the full height, and width = height * panelWidth / panelHeight then
	 * equals the panel width, giving left 0. Any other rotation logs and returns with no arrays
	 * created.
	 */
	Visuals(Context context,GLPanel panel,int ch,int rotate,int x,int y){
		mContext = (DisplayActivity)context;
		mChannels = ch;		
		int width,height,left;	
		switch(rotate){	
	
    		  case 1:
    				width = panel.getWidth();
    			    height = width * 3/4;
    			    left = 0;

    			    break;
    		  case 2:
    				height = panel.getHeight();
      			    width = (height * panel.getWidth())/panel.getHeight();

    			    left = (panel.getWidth() - width)/2;    		  
    			    break;
    		  default: 
    			  Log.i(TAG,"unsupport rotation");
    			  return ;
    	}
    	
		// Larger counts add grids: 2 to 4 channels get 1x1 and 2x2, 5 to 9 add 3x3, and 10 to 32
		// add 4x4. A count outside 1 to 32 creates none.
		switch(ch)
		{
		case 1: Initialize1Channels(left,0,width,height);
				break;
		case 2:
		case 3:
		case 4: Initialize4Channels(left,0,width,height); 
				break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9: Initialize9Channels(left,0,width,height);
				break;
		case 10: Initialize10Channels(left,0,width,height); 
				 break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16: Initialize16Channels(left,0,width,height); 
				 break;
		
		case 17:
		case 18:
		case 19:
		case 20: Initialize20Channels(left,0,width,height); 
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
		case 32:  Initialize32Channels(left,0,width,height);
				  break;
		}
	}
	
	/**
	 * One page per channel, with the channel index as the first Visual argument.
	 */
	protected void Init1x1(int left,int top,int width,int height){
		m1x1Visual = new Visual[mChannels];
		for(int i = 0; i < m1x1Visual.length; i++){			
			m1x1Visual[i] = new Visual(i,1,1,left,top,width,height,1,mChannels);
		}
	}
	
	protected void Init2x2(int left,int top,int width,int height){
		// ceil gives a partial last page, so 10 channels make 3 pages whose first arguments are 0,
		// 4 and 8.
		m2x2Visual = new Visual[(int) Math.ceil(mChannels / 4.0)];
		for(int i = 0; i < m2x2Visual.length; i++){
			m2x2Visual[i] = new Visual(i*4,4,2,left,top,width,height,4,mChannels);
		}
	}
	
	protected void Init3x3(int left,int top,int width,int height){
		m3x3Visual = new Visual[(int) Math.ceil(mChannels / 9.0)];
		for(int i = 0; i < m3x3Visual.length; i++){
			m3x3Visual[i] = new Visual(i*9,9,3,left,top,width,height,9,mChannels);
		}
	}

	protected void Init4x4(int left,int top,int width,int height){
		m4x4Visual = new Visual[(int) Math.ceil(mChannels / 16.0)];
		for(int i = 0; i < m4x4Visual.length; i++){
			m4x4Visual[i] = new Visual(i*16,16,4,left,top,width,height,16,mChannels);
		}
	}
	
	protected void Initialize1Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
	}
	
	protected void Initialize4Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
	}

	protected void Initialize9Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
		Init3x3(left,top,width,height);
	}
	
	protected void Initialize10Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
		Init3x3(left,top,width,height);
		Init4x4(left,top,width,height);
	}
	
	protected void Initialize16Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
		Init3x3(left,top,width,height);
		Init4x4(left,top,width,height);
	}
	
	protected void Initialize20Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
		Init3x3(left,top,width,height);
		Init4x4(left,top,width,height);
	}
	
	protected void Initialize32Channels(int left,int top,int width,int height){
		Init1x1(left,top,width,height);
		Init2x2(left,top,width,height);
		Init3x3(left,top,width,height);
		Init4x4(left,top,width,height);
	}
	
	/**
	 * Unlike the other no-argument steps, this sends the mask message even when the mask did not
	 * change.
	 */
	public void next1x1Visual(){
		nextVisaul(mContext.getPreference().getDivide(),1);
		sendMessageForNextVisual();
	}

	/**
	 * Skips the message when the step leaves the video mask unchanged, and logs an
	 * OutOfMemoryError instead of letting it propagate.
	 */
	public void next2x2Visual(){
		  Log.d(TAG, "[next2x2Visual]");
		  try{
		     final int oldValue = mContext.getPreference().getVideoChbits();
		     nextVisaul(mContext.getPreference().getDivide(),4);
         
           if(oldValue==mContext.getPreference().getVideoChbits()){
             Log.d(TAG, "[next2x2Visual] =__=");
             return ;
           }
         
            sendMessageForNextVisual();
         }catch(OutOfMemoryError e){
           Log.e(TAG, "Entering OutOfMemory Error");
         }	
	}
	
	public void next3x3Visual(){
		int oldValue = mContext.getPreference().getVideoChbits();
		nextVisaul(mContext.getPreference().getDivide(),9);
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		sendMessageForNextVisual();
	}
	
	public void next4x4Visual(){
		int oldValue = mContext.getPreference().getVideoChbits();
		nextVisaul(mContext.getPreference().getDivide(),16);
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		sendMessageForNextVisual();
	}
	
	/**
	 * An ID past either end wraps, so length gives page 0 and -1 gives the last page. In 1x1 the
	 * audio mask is set equal to the video mask.
	 */
	public void next1x1Visual(int id){
		int oldValue = mContext.getPreference().getVideoChbits();	
		
		if(id >= m1x1Visual.length)
			id = 0;
		else if(id < 0)
			id = m1x1Visual.length - 1;
		
		mContext.getPreference().setDivide(1);
		mContext.getPreference().setVideoChbits(getvideoChbits(1, id));
		mContext.getPreference().setAudioChBits(mContext.getPreference().getVideoChbits());
		mContext.getPreference().setVisualID(id);
		
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		// No message is sent when the chosen page's first cell has a negative channel.
		if(m1x1Visual[mContext.getPreference().getVisualID()].Views()[0].Channel() < 0)  return ;
			
		sendMessageForNextVisual();
	}

	public void next2x2Visual(int id){
		int oldValue = mContext.getPreference().getVideoChbits();	
		if(id >= m2x2Visual.length)
			id = 0;
		else if(id < 0)
			id = m2x2Visual.length - 1;
		
		mContext.getPreference().setDivide(4);
		mContext.getPreference().setVideoChbits(getvideoChbits(4,id));
		// Audio is turned off in multi-cell layouts; only 1x1 carries an audio mask.
		mContext.getPreference().setAudioChBits(0);
		mContext.getPreference().setVisualID(id);
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		sendMessageForNextVisual();
	}
	
	public void next3x3Visual(int id){
		int oldValue = mContext.getPreference().getVideoChbits();	
		
		if(id >= m3x3Visual.length)
			id = 0;
		else if(id < 0)
			id = m3x3Visual.length - 1;
		
		mContext.getPreference().setDivide(9);
		mContext.getPreference().setVideoChbits(getvideoChbits(9,id));
		mContext.getPreference().setAudioChBits(0);
		mContext.getPreference().setVisualID(id);
		
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		sendMessageForNextVisual();	
	}
	
	public void next4x4Visual(int id){
		int oldValue = mContext.getPreference().getVideoChbits();
		if(id >= m4x4Visual.length)
			id = 0;
		else if(id < 0)
			id = m4x4Visual.length - 1;
			
		mContext.getPreference().setDivide(16);
		mContext.getPreference().setVideoChbits(getvideoChbits(16,id));
		mContext.getPreference().setAudioChBits(0);
		mContext.getPreference().setVisualID(id);
		if (oldValue == mContext.getPreference().getVideoChbits()) return ;
		sendMessageForNextVisual();		
	}
	//for next visual
	protected void nextVisaul(int oldDivide,int newDivide){
		synchronized(this){
	
		int oldVisualID = mContext.getPreference().getVisualID();
		int newVisualID = 0;	
		Visual[] oldVisual = null;
		Visual[] newVisual = null;
		
		switch(newDivide){
		case 1: newVisual = m1x1Visual;
				break;
		case 4: newVisual = m2x2Visual;
				break;
		case 9: newVisual = m3x3Visual;
				break;
		case 16: newVisual = m4x4Visual;
				break;
		default: newVisual = m4x4Visual;
				 
		}
		
		switch(oldDivide){
		case 1: oldVisual = m1x1Visual;
				break;
		case 4: oldVisual = m2x2Visual;
				break;
		case 9: oldVisual = m3x3Visual;
				break;
		case 16: oldVisual = m4x4Visual;
				 break;
		default: newVisual = m4x4Visual;

		}
			
		// Switching layout keeps the channel in the first cell of the current page visible: from
		// 1x1 page 5 (channel 5) to 2x2, page 1 covers 4..7, so the new ID is 1. If no page
		// matches, the ID stays 0.
		if(oldDivide != newDivide)
		{		
			int ch=oldVisual[oldVisualID].Views()[0].Channel();
			
			// find the visual of the new layout that contains the current channel
			for(int i = 0; i < newVisual.length; i++){
				int channels = newVisual[i].Views().length;

				// Scans back from the last cell to skip trailing cells with a negative channel, so
				// the range check uses the last filled cell.
				for(int j = channels-1; j>=0; j--){
					if(newVisual[i].Views()[j].Channel()>=0){
						channels = j+1;
						break;
					}						
						
				}

				if(ch >= newVisual[i].Views()[0].Channel() 
						&& ch <= newVisual[i].Views()[channels-1].Channel())
				{
				    newVisualID =  i;
				    break;
				}
			}
		}
		else
			newVisualID = (oldVisualID + 1) % ((int)Math.ceil((double) mChannels / oldDivide));
		
		// Clamps an ID that is past the new array, for example a stored ID from a layout with more
		// pages.
		if(newVisualID >= newVisual.length)
			newVisualID = 0;
		
		mContext.getPreference().setDivide(newDivide);
		mContext.getPreference().setVideoChbits(getvideoChbits(newDivide,newVisualID));
		// The audio mask equals the video mask only in 1x1, matching arg2 in
		// sendMessageForNextVisual.
		mContext.getPreference().setAudioChBits((newDivide==1)?mContext.getPreference().getVideoChbits():0);
		mContext.getPreference().setVisualID(newVisualID);
		}
		
	}

	/**
	 * arg1 carries the video mask and arg2 the audio mask, which is the video mask in 1x1 and 0
	 * otherwise.
	 */
	protected void sendMessageForNextVisual(){
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mContext.getPreference().getVideoChbits();
		msg.arg2 = (mContext.getPreference().getDivide() == 1)?
					mContext.getPreference().getVideoChbits() : 0;
		mContext.getEvent().sendMessage(msg);
	}
	
	/**
	 * Bit n is set for each channel n on the page, and the scan stops at the first empty cell (-1)
	 * or channel at or above mChannels. A 2x2 page holding channels 4..7 gives 0xF0 = 240.
	 */
	public int getvideoChbits(int divide, int id){
		synchronized(this){
					
		int value = 0;
		
		View[] view = getView(divide,id);
		if(view == null)
			 Log.e(TAG,"-_-");
		
		for(int i = 0 ; i < view.length; i++){
			int ch = view[i].Channel();
			// With 32 channels, channel 31 sets the sign bit, so the returned mask can be
			// negative.
			if(ch >= 0 && ch < mChannels)
				value |= 1 << ch;
			else
				break;
		}

		return value;
	}
	}
	
	/**
	 * Resolves the page from the stored divide and ID. An ID past the array end falls back to page
	 * 0; an empty array or an unknown divide returns null.
	 */
	public View[] getView(){
		synchronized(this){
					
		View[] view = null;
		
		switch(mContext.getPreference().getDivide())
		{
		case 1:
			if(mContext.getPreference().getVisualID() < m1x1Visual.length)
				view = m1x1Visual[mContext.getPreference().getVisualID()].Views();
			else if(m1x1Visual.length > 0)
				view = m1x1Visual[0].Views();
			break;
			
		case 4:
			if(mContext.getPreference().getVisualID() < m2x2Visual.length)
				view = m2x2Visual[mContext.getPreference().getVisualID()].Views();
			else if(m2x2Visual.length > 0)
				view = m2x2Visual[0].Views();
			break;
			
		case 9:
			if(mContext.getPreference().getVisualID() < m3x3Visual.length)
				view = m3x3Visual[mContext.getPreference().getVisualID()].Views();
			else if(m3x3Visual.length > 0)
				view = m3x3Visual[0].Views();
			break;
			
		case 16:
			if(mContext.getPreference().getVisualID() < m4x4Visual.length)
				view = m4x4Visual[mContext.getPreference().getVisualID()].Views();
			else if(m4x4Visual.length > 0)
				view = m4x4Visual[0].Views();
			break;
			
		default:
		Log.e(TAG, "getView is null, divide="+mContext.getPreference().getDivide());
		return null;
		}
		
		return view;
	}
	}
	
	
	
	/**
	 * Unlike getView(), the ID is used as given, with no fallback to page 0.
	 */
	public View[] getView(int divide, int id){
		synchronized(this){
				
		if(divide == 1){
			return m1x1Visual[id].Views();
		}else if(divide == 4){
			return m2x2Visual[id].Views();		
		}else if(divide == 9){		
			return m3x3Visual[id].Views();
		}else if(divide == 16){		
			return m4x4Visual[id].Views();
		}
		Log.e(TAG, "getView is null, divide="+divide+", visualID="+id);
		return null;
	}
	}
	
	/**
	 * Polls every 100 ms until the array for the stored divide exists, then returns the page at
	 * the stored ID. A divide of 8 also maps to the 3x3 pages. Any exception, including an
	 * interrupt during the sleep, logs and returns null.
	 */
	public Visual getVisual(){
		synchronized(this){
			
		try{
		while(true){
			if((1 == mContext.getPreference().getDivide()) && (m1x1Visual != null)){
				return m1x1Visual[mContext.getPreference().getVisualID()];
			}else if( (4 == mContext.getPreference().getDivide()) && (m2x2Visual != null)){
				return m2x2Visual[mContext.getPreference().getVisualID()];
			}else if(((8 == mContext.getPreference().getDivide()) || (9 == mContext.getPreference().getDivide())) && (m3x3Visual != null)){			
				return m3x3Visual[mContext.getPreference().getVisualID()];
			}else if((16 == mContext.getPreference().getDivide()) && (m4x4Visual != null)){
				return m4x4Visual[mContext.getPreference().getVisualID()];
			}
			Thread.sleep(100);
		}
		}catch(Exception e){
			Log.e(TAG, "getVisual is null, divide="+mContext.getPreference().getDivide());
			return null;
		}
	
	}
	}
	
	public int getChannels(){
		return mChannels;
	}
}
