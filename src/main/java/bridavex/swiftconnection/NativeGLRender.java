/*
 * Renders video frames and an on-screen overlay into a native-backed GL surface, and can save the
 * rendered frame to an image file. Producer threads call beginVideo or beginDrawing, fill the
 * returned buffers, and then call endVideo or endDrawing. The lock is held for the whole span
 * between each begin and end call. On the render side, update takes the same lock, uploads any
 * buffers flagged as changed into textures, and draws one textured quad per visible view, with the
 * overlay quad drawn last. setResolution must run first so that a shader-program handle exists and
 * rendering is marked ready. Screenshot requests are flagged from any thread and carried out
 * inside the next update.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.ReentrantLock;

import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Type.Size;

/**
 * Java half of a native renderer. GL objects live in mHandle, CPU-side pixel buffers live in the
 * GLHandle video and osd entries, and mLock serialises frame producers against the drawing pass.
 */
public class NativeGLRender extends NativeObject {
	
	/**
	 * Entry points implemented in native code; nativeInit is called from the constructor and
	 * nativeRelease from finalize.
	 */
	public native void nativeInit();
	public native void nativeSetSurface(Surface surface, int x, int y , int width, int height);
	public native void nativeRequestRender();
	public native void nativeOnResume();
	public native void nativeOnPause();
	@Override
	public native void nativeRelease();
	public native ByteBuffer allocNativeByteBuffer(long size);
	public native void freeNativeByteBuffer(ByteBuffer buf);
	public native boolean nativeSwapBuffers();

	public static final String TAG="__NativeGLRender__";
	/**
	 * Size in bytes of one GL float; the vertex stride below is 9 floats, or 36 bytes.
	 */
	public final int BYTE_PER_FLOAT=4;	
	
	GLPanel mGlView=null;
	/**
	 * Held from each beginDrawing/beginVideo until the matching endDrawing/endVideo, and also
	 * during update, setResolution and flush. Buffers are therefore never resized or replaced
	 * while being drawn.
	 */
	ReentrantLock mLock = new ReentrantLock();
	/**
	 * Holds the shader programs, attribute/uniform locations, the per-channel video list and the
	 * overlay; it is rebuilt by reInitalize.
	 */
	GLHandle mHandle = null;
	private Context m_context = null;
	/**
	 * Clear colour components read from string resources in the constructor and passed to
	 * glClearColor on every frame.
	 */
	private float m_glRed;
	private float m_glGreen;
	private float m_glBlue;
	// variables relate to viewport
	int mViewPortX=0;
	int mViewPortY=0;
	int mViewPortWidth=0;
	int mViewPortHeight=0;

	// variables relate to zooming
	float mZoom = 1.0f;
	/**
	 * Screenshot settings supplied by DoSnapShot and read by saveScreenShot on the render pass.
	 */
	private ICatchScreenshotConfig m_screenshotConf;		
	PointF mZoomAjustShiftVector = new PointF();
	PointF mPrevZoomCenter = new PointF();
	PointF mTouchCenter = new PointF();
	
	PointF  mShift=new PointF();

	// for view related to OSD.
	int viewIndex=0;
	long time=0;
	/**
	 * Set true by setResolution and false by onSurfaceDestroyed; beginDrawing refuses to hand out
	 * a buffer while it is false.
	 */
	boolean mReady=false;	
	/**
	 * Volatile because DoSnapShot may set it from a different thread than the one running update,
	 * which reads and clears it.
	 */
	private volatile boolean m_bDoSnapshot = false;
	
	/**
	 * Parses a string resource as a float, so a value of "0.5" gives 0.5f. A non-numeric string
	 * falls into the catch and yields 0.
	 */
	float getResource2FloatValue(int id) {
	    try {	        
			return Float.valueOf(m_context.getResources().getString(id));
	    }
	    catch (NumberFormatException e){
	    }
	    return 0;
	}
        
        
	/**
	 * nativeInit runs before the context is stored. The three clear-colour components are then
	 * loaded, so a missing or malformed resource gives a component of 0.
	 */
	NativeGLRender(GLPanel view,Context context)	
	{
        mGlView = view;
		nativeInit();
		m_context = context;
		m_glRed = getResource2FloatValue(R.string.glRed);
		m_glGreen = getResource2FloatValue(R.string.glGreen);
		m_glBlue = getResource2FloatValue(R.string.glBlue);
	}
		
	/**
	 * Frees the native side and then the GL handle when the object is garbage collected; the null
	 * check covers a renderer that never reached setResolution.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		nativeRelease();
		if(mHandle!=null)
		{					
			mHandle.release();
		}
		super.finalize();
	}

    /**
     * Resumes native rendering when the surface appears; the surface itself is attached later in
     * onSurfaceChanged.
     */
    public void onSurfaceCreated( final SurfaceHolder surfaceHolder) {		
    	nativeOnResume();		
    }

    /**
     * Computes the drawing rectangle from the panel size rather than from the format/width
     * arguments. Portrait panels get a 4:3 band centred vertically, and landscape panels use the
     * full size.
     */
    public void onSurfaceChanged( final SurfaceHolder surfaceHolder, int format, int widthS) {
		int width;
		int height;
		int ajust=0;
		// Example of the portrait case: a 1080x1920 panel gives a height of 1080*3/4=810 and an
		// offset of (1920-810)/2=555, which is passed as the y origin.
		if(mGlView.getWidth()<mGlView.getHeight() )
 		{
			width = mGlView.getWidth() ;
			height= mGlView.getWidth()*3/4;
			ajust= (mGlView.getHeight() - height)/2;
		}			
 		else
		{
			width = mGlView.getWidth() ;
			height= mGlView.getHeight();
 		}
		  		   
		// Detaches any previous surface first, so the native side is reset before it receives the
		// new surface and rectangle.
		nativeSetSurface(null,0, 0,0,0);
		if (surfaceHolder != null && surfaceHolder.getSurface() != null)
	        nativeSetSurface(surfaceHolder.getSurface(),0, ajust,width,height);				
    	  		
    }

    /**
     * Pauses native rendering, detaches the surface, and clears mReady so that overlay drawing is
     * refused until setResolution runs again.
     */
    public void onSurfaceDestroyed(final SurfaceHolder surfaceHolder)
    { 
    	 nativeOnPause();
    	 nativeSetSurface(null,0, 0,0,0);
    	// Only beginDrawing checks this flag; beginVideo checks just the panel and the handle.
    	mReady=false;
    }
	boolean isReady()
	{
		return mReady;
	}

	/**
	 * Returns the overlay pixel buffer for a width x height RGBA image and writes its row stride
	 * in bytes into separate[0]. On every null return the lock has already been released. On a
	 * non-null return the lock is still held, and the caller must call endDrawing after filling
	 * the buffer.
	 */
	protected ByteBuffer beginDrawing(int width, int height, int[] separate)
	{
		mLock.lock();
        
        	// Each early exit unlocks explicitly, because the caller gets no buffer and will not
        	// call endDrawing.
        	if(mGlView.getVisuals()==null||!mReady)
		{
	    	Log.w("__NativeGLRender__", "Drawing, visuals is null");
            mLock.unlock();
            return null;        
       	}        
        	if(mHandle==null)		//init resource		
    	{
    		Log.w("__NativeGLRender__", "Video, handle is null");
            mLock.unlock();
            return null;
    	}
        	GLHandle.GLOSD osd = mHandle.osd;
        	// The overlay and its buffer are rebuilt only when none exists or the requested size
        	// differs; otherwise the same buffer is reused every frame.
        	if(osd==null||osd.size.width!=width||osd.size.height!=height)
    	{        		        		
    		if(osd!=null)
    		{
    			osd.release();
    			osd=null;
    		}
    		// The new overlay is stored on mHandle before being filled in, so it replaces the
    		// released one for every later frame.
    		osd = mHandle.new GLOSD();
    		mHandle.osd=osd;
    		osd.size.width=width;
    		osd.size.height=height;

    		GLHandle.TextureBox textureBox = mHandle.new TextureBox();
    		InitTexture(width, height, textureBox);
	        try
	        {    	
				// The stride uses the power-of-two padded width at 4 bytes per pixel. For a
				// 300x200 request, the texture becomes 512x256, the stride 2048, and the buffer
				// 2048*256 bytes.
				textureBox.stride= textureBox.size.width*BYTE_PER_FLOAT; //size the bytes of texture        
	    		 osd.texBox = textureBox;
	    		if(osd.osdBits!=null)
	    		{
	        		osd.osdBits.clear();
	        		osd.osdBits=null;
	       		}
                    // The pixel buffer covers the whole padded texture, not only the requested
                    // area; an allocation failure releases the lock and returns null.
                    osd.osdBits=ByteBuffer.allocateDirect(osd.texBox.stride * osd.texBox.size.height);  	        
	        }
	        catch(OutOfMemoryError oom)
	        {
	        	Log.e("__NativeGLRender__","Entering OutOfMemory Error");
	        	mLock.unlock();
	        	return null;	        	
	        }
    	}
		// Marks the overlay dirty so that the next presentOSD uploads it to the texture.
		separate[0] = osd.texBox.stride;
        	osd.shouldUpdate=true;
		// An empty buffer is treated as unusable: the lock is released through endDrawing and null
		// is returned.
		if(osd.osdBits.capacity()==0)
		{
			endDrawing();
			return null;
		}
		return osd.osdBits;
	}
	/**
	 * Releases the lock taken by beginDrawing. If the calling thread does not hold it,
	 * ReentrantLock throws, and that exception is printed rather than propagated.
	 */
	protected void endDrawing()
	{
	    try{
		mLock.unlock();;
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();	
	    }	    
	}
	/**
	 * Supplies writable plane buffers for a channel's next frame, with data[i] receiving plane i
	 * and separate[i] its stride. Format 2 gives three planes and format 1 gives one. On true the
	 * lock stays held until endVideo; on false it has already been released. Both arrays must be
	 * long enough for the planes.
	 */
	protected boolean beginVideo( int channelID, int width, int height, int format,  byte[][] data, int[] separate)
	{
		mLock.lock();
        
        	if(mGlView==null||mGlView.getVisuals()==null)
		{            
	    	Log.w("__NativeGLRender__", "Video, visuals is null");
	    	mLock.unlock();;
            return false;            
	    }
        	if(mHandle==null)		//init resource		
		{
    			Log.w("__NativeGLRender__", "Video, handle is null");
            mLock.unlock();
	    		return false;
		}
    	
        // A negative index means the channel has no entry yet.
        int index = mHandle.FindVideo(channelID);
        GLHandle.GLVideo video=null;
        if(index>=0)
       		video=mHandle.video.get(index);
        
    	// Buffers are rebuilt when the channel is new, or when its format, size or plane count no
    	// longer match; otherwise the existing arrays are handed out again.
    	if(video==null||video.format!=format||video.size.width!=width||video.size.height!=height||video.texBoxs.size()==0)
    	{
    		if(video!=null)
    		{
    			video.release();
    			video=null;
	    	}
    		video = mHandle.new GLVideo();
    		// An existing channel's entry is replaced in place, so that its position in the list
    		// is kept.
    		if(index>= 0)
    		{        		 
        		if(mHandle.video.size()==0)
        		{ 
       		       mHandle.video.add(video);
        		}
        		else
        		{
            	
        	    	 mHandle.video.set(index,video);
        		}
    		}
    		else
    		{
	   
    		  	mHandle.video.add(video);
    		      	
    		}
    		
    		video.id=channelID;
    		video.format = format;
    		video.size.width=width;
    		video.size.height=height;
    		
    		// Planes 0, 1 and 2 are divided by 1, 2 and 2. A 640x480 frame therefore gives a Y
    		// texture of 1024x512 and U/V textures of 320x240 padded to 512x256.
    		if( format==2)		// YUV420, one Y plane and two subsampled chroma planes
    		{
    			int[] subsampling={1,2,2};
    			//set texBoxs
    			for(int i=0;i<3;i++)
    			{
    				GLHandle.TextureBox textureBox = mHandle.new TextureBox();
        			// InitTexture pads each plane size up to a power of two, and the stride is set
        			// to that padded width at one byte per sample.
        			InitTexture(width/subsampling[i], height/subsampling[i], textureBox);
				textureBox.stride=textureBox.size.width;;
	        		video.texBoxs.add(textureBox);
	        		       				
	    		}	
    			//alloc videoBits
					for(int i=0;i<video.texBoxs.size();i++)
					{
                    					GLHandle.TextureBox tmpTextureBox = video.texBoxs.get(i);						
					try
					{
						// For the 640x480 example, this allocates 1024*512 bytes for Y and 512*256
						// bytes each for U and V.
						byte[] videoBits=new byte[tmpTextureBox.stride* tmpTextureBox.size.height];
	                        	    		video.videoBits.add(videoBits);	        	
	                        	    		data[i] =video.videoBits.get(i);
	                        	    		separate[i] = tmpTextureBox.stride;
					}
					catch(OutOfMemoryError er)
					{
						Log.e("__NativeGLRender__","Entering OutOfMemory Error");
						// After one allocation failure, a garbage collection is requested and the
						// same allocation is retried once; a second failure unlocks and reports
						// false.
						System.gc();
						try
						{
                        		    		GLHandle.TextureBox newTextureBox = video.texBoxs.get(i);
							byte[] tmpVideoBits=new byte[newTextureBox.stride* newTextureBox.size.height];
		                        	    		video.videoBits.add(tmpVideoBits);	        	
		                        	    		data[i] =video.videoBits.get(i);
		                        	    		separate[i] = newTextureBox.stride;
						}
						catch(OutOfMemoryError outofmem)
						{
							Log.e("__NativeGLRender__","Still entering OutOfMemory Error");
							// An entry left on the list from here has fewer buffers than texture
							// boxes, so the mismatch is seen on the next call.
							mLock.unlock();
       							return false;
						}						
					}											
	    		}	     		    		
    		}
    		else if( format==1)		// RGBA, 4 bytes per pixel
    		{
				//set texBoxs
				int multi=4;
    				// A single RGBA plane. Its stride is the unpadded width times 4, while its
    				// height is the padded texture height.
    				GLHandle.TextureBox textureBox = mHandle.new TextureBox();
        			InitTexture(width, height, textureBox);
				textureBox.stride=width*multi;
				video.texBoxs.add(textureBox);
    				//alloc videoBits
				for(int i=0;i<video.texBoxs.size();i++)
				{
					try
					{
						// For a 640x480 frame, this allocates 2560*512 bytes.
						byte[] videoBits=new byte[video.texBoxs.get(i).stride* video.texBoxs.get(i).size.height];
	                        	    		video.videoBits.add(videoBits);	        	
	                        	    		data[i] =video.videoBits.get(i);
	                        	    		separate[i] = textureBox.stride;
					}
					catch(OutOfMemoryError er)
					{
						Log.e("__NativeGLRender__","Entering OutOfMemory Error");
						System.gc();
						try
						{
		                        		    GLHandle.TextureBox newTextureBox = video.texBoxs.get(i);
							byte[] tmpVideoBits=new byte[newTextureBox.stride* newTextureBox.size.height];
		                        	    		video.videoBits.add(tmpVideoBits);	        	
		                        	    		data[i] =video.videoBits.get(i);
		                        	    		separate[i] = textureBox.stride;
	        	            }
						catch(OutOfMemoryError outofmem)
						{
							Log.e("__NativeGLRender__","Still entering OutOfMemory Error");
							mLock.unlock();
       							return false;
						}						
					}
		   		}
    		}
    		else
    		{
    			// Any format other than 1 or 2 is rejected after the entry has already been
    			// registered for the channel.
    			mLock.unlock();
    			return false;
    		}
    	}
    	else
    	{
    		// reuse the existing buffers
    		for(int i=0;i<video.texBoxs.size();i++)
    		{
    			// Reuse path: the same arrays and strides as the previous frame are returned.
    			data[i] =video.videoBits.get(i);
    			separate[i] = video.texBoxs.get(i).stride;
    		}
    	}
    	// Flags the frame for upload on the next presentTexture. The method returns with the lock
    	// still held.
    	video.shouldUpdate=true;
        return true;
	}
	/**
	 * Releases the lock taken by a successful beginVideo; the index argument plays no part.
	 */
	protected void endVideo(int index) 
	{
	    try{
			mLock.unlock();
	    }
	    catch(Exception e)
	    {
			e.printStackTrace();	
	    }
	}
	/**
	 * Performs one drawing pass under the lock, so producers cannot swap buffers mid-frame. A
	 * pending screenshot is taken right after drawing, on the same thread and GL context.
	 */
	public boolean update()
	{
		mLock.lock();

		_update();

		// The flag is cleared before the capture, so that one request produces exactly one attempt
		// even if saving fails.
		if(m_bDoSnapshot)
		{	
			m_bDoSnapshot = false;
			IntBuffer viewport = IntBuffer.allocate(4);
			// The capture rectangle is whatever viewport GL holds after _update, which is the
			// viewport set from the mViewPort fields.
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);

			saveScreenShot(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		}
		
		
		mLock.unlock();
		
		return true;
	}

	/**
	 * Reads the framebuffer into a bitmap and writes it to a file in the configured folder. The
	 * image is then also inserted into the device media store. Any exception is logged and the
	 * frame is dropped.
	 */
	private void saveScreenShot(int x,int y,int width,int height)
	{
		Bitmap bmpPerv = null;

		FileOutputStream fos = null;
		try 
		{				
			bmpPerv = grabPixels(x, y, width, height);
			File PhotoDir = null;
			// m_sFileDir selects the base folder by exact, case-sensitive match; any unrecognised
			// value falls back to external storage.
			if (m_screenshotConf.m_sFileDir.compareTo("Ext")==0) 
			{
				PhotoDir = new File(Environment.getExternalStorageDirectory()+"/"+m_screenshotConf.m_sFileSubDir );
			}
			else if (m_screenshotConf.m_sFileDir.compareTo("Root")==0)
			{
				PhotoDir = new File(Environment.getRootDirectory()+"/"+m_screenshotConf.m_sFileSubDir );			
			}
			else if (m_screenshotConf.m_sFileDir.compareTo("Data")==0)
			{
				PhotoDir = new File( Environment.getDataDirectory()+"/"+m_screenshotConf.m_sFileSubDir );
			}
			else if (m_screenshotConf.m_sFileDir.compareTo("Pic")==0)
			{
				PhotoDir = new File( m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+m_screenshotConf.m_sFileSubDir );
			}
			else //default
			{
				PhotoDir = new File(Environment.getExternalStorageDirectory()+"/"+m_screenshotConf.m_sFileSubDir );
			}
			// Creates the folder and any missing parents; the result is not checked, so a failure
			// surfaces when the file is created.
			PhotoDir.mkdirs();

			// The name is prefix + counter + extension, so "shot", 3 and ".jpg" give "shot3.jpg".
			// The counter is advanced before the write, so a failed write still uses up a number.
			String sName = m_screenshotConf.m_sFileName+m_screenshotConf.m_nFileNumber + m_screenshotConf.m_sFileExt;
			m_screenshotConf.m_nFileNumber++;
			
			File jfile = new File( PhotoDir, sName);
			jfile.createNewFile();
			fos = new FileOutputStream( jfile );
			// Only an exact ".png" extension selects PNG; every other extension is encoded as
			// JPEG, using m_nFileCompression as the quality.
			if (m_screenshotConf.m_sFileExt.compareTo(".png") == 0 )
				bmpPerv.compress(Bitmap.CompressFormat.PNG, m_screenshotConf.m_nFileCompression, fos );
			else
				bmpPerv.compress(Bitmap.CompressFormat.JPEG, m_screenshotConf.m_nFileCompression, fos );

			// Save screenshot success
			fos.flush();
			fos.close();
			// Inserts the same bitmap into the media store, in addition to the file written above.
			MediaStore.Images.Media.insertImage(m_context.getContentResolver(), bmpPerv, sName, null);

		} 
		catch (Exception e) 
		{
			// If the exception carries no message, the first log call receives null.
			Log.e(TAG,e.getMessage());
			Log.e(TAG,"Fail to save screenshot");
		}
	}

	/**
	 * Reads w x h RGBA pixels from GL and returns them as an ARGB bitmap. Colour channels are
	 * reordered and the image is flipped vertically, because GL rows start at the bottom.
	 */
	private Bitmap grabPixels(int x, int y, int w, int h)
	{
    		// The read buffer holds y+h rows of w pixels, since the read starts at row 0 and not
    		// at y.
    		int b[]=new int[w*(y+h)];
    		int bt[]=new int[w*h];
    		IntBuffer ib=IntBuffer.wrap(b);
    		ib.position(0);
    		// Rows 0 to y+h-1 are read starting at column x. The loop below converts only the
    		// first h of them.
    		GLES20.glReadPixels(x, 0, w, y+h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

    		for(int i=0, k=0; i<h; i++, k++)
    		{//remember, that OpenGL bitmap is incompatible with Android bitmap
        		//and so, some correction need.        
    			for(int j=0; j<w; j++)
        		{
            		int  p = b[i*w + j];
            		// On a little-endian device, each RGBA pixel read as an int has red in the low
            		// byte and blue in bits 16-23. Swapping those two bytes, while keeping alpha
            		// and green, gives the 0xAARRGGBB layout that Bitmap expects.
            		int pix=(p & 0xff00ff00) | ((p & 0x000000ff) << 16) |((p & 0x00ff0000) >> 16);
            		// GL row i becomes bitmap row h-1-i, which turns the bottom-up GL image
            		// upright.
            		bt[(h - k - 1)*w + j]=pix;
        		}
    		}

		// createBitmap copies the pixel array into a new ARGB_8888 bitmap of w x h.
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The per-frame drawing pass, which expects the caller to hold mLock and mHandle to be set. It
	 * clears the screen, then draws each view whose channel has video, and finally draws the
	 * overlay on top.
	 */
	protected void _update()	
	{
		// Uses the resource-defined clear colour with full opacity.
		GLES20.glClearColor(m_glRed, m_glGreen, m_glBlue, 1f);
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        	// The viewport comes from the last setResolution call.
        	GLES20.glViewport(mViewPortX,mViewPortY, mViewPortWidth, mViewPortHeight);
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);

		Visuals visuals = mGlView.getVisuals();
		if(visuals==null)
		{ 
			Log.w(TAG,"visuals is null");
			return;
		}
		View[] views = visuals.getView();
		if(views == null)
		{ 
			Log.w(TAG,"get no view");
			return;
		}
		for(int i = 0; i < views.length ; i++)
		{
	    		// Views whose channel has no video entry are skipped, so nothing is drawn for
	    		// them.
	    		int videoIndex = mHandle.FindVideo(views[i].Channel());	    		
	    		if(videoIndex>=0)
	    		{   
	        		// Draw Video
	        		GenTextureIfNeed(videoIndex);	        
	        		presentTexture(videoIndex , views[i]);	        
	        		// clear() only rewinds the index buffer to position 0, so that the draw call
	        		// reads every index from the start; its capacity is used as the index count.
	        		mHandle.Indices.clear();
	        		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mHandle.Indices.capacity(), GLES20.GL_UNSIGNED_BYTE, mHandle.Indices);		        		
			}
		}
		// The overlay is drawn after all videos, at the position of the view selected by viewIndex
		// and at its own pixel size.
		if(mHandle.osd!=null) 
		{
		   GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		   // The quad's x and y come from the chosen view, and its width and height come from the
		   // overlay size in pixels.
		   FloatBuffer triangleVertices2= createOSDVertex(mViewPortWidth, mViewPortHeight, views[viewIndex].X(), views[viewIndex].Y(), mHandle.osd.size.width, mHandle.osd.size.height);
	       	//Draw OSD
	       	GenTextureIfNeed();	              
	       	presentOSD(triangleVertices2 );            			
	       	mHandle.osd_Indices.clear();
	       	GLES20.glDrawElements(GLES20.GL_TRIANGLES, mHandle.osd_Indices.capacity(), GLES20.GL_UNSIGNED_BYTE, mHandle.osd_Indices);		        
		}
		//finish
		GLES20.glDisable(GLES20.GL_TEXTURE_2D);
	}

	//draw the osd
	protected void presentOSD(FloatBuffer triangleVertices2)
	{	
		// Set the program
		GLES20.glUseProgram(mHandle.osd_programHandle);
		// Set the vertex position data and link with "Position"
		triangleVertices2.position(0);
		// Each vertex is 9 floats: position at offset 0, colour at offset 3, and texture
		// coordinates at offset 7, with a 36-byte stride.
		GLES20.glVertexAttribPointer(mHandle.osd_positionSlot, 3, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices2);
		// Set the vertex colour data and link with "SourceColor"
		triangleVertices2.position(3);
		GLES20.glVertexAttribPointer(mHandle.osd_colorSlot, 4, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices2);
		// Set the texture coordinates and link with "TexCoordIn"
		triangleVertices2.position(7);
		GLES20.glVertexAttribPointer(mHandle.osd_texCoordSlot, 2, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices2);		

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0]);
		// The pixels are uploaded only when beginDrawing has marked them changed; otherwise the
		// texture keeps its last contents.
		if(mHandle.osd.shouldUpdate)
		{    		
            // The bytes are wrapped from the overlay buffer's backing array and uploaded as the
            // full padded texture size.
            ByteBuffer osdBits = ByteBuffer.wrap( mHandle.osd.osdBits.array());		
				
    		osdBits.order(ByteOrder.nativeOrder());
    		osdBits.position(0);		        		            		        
    		int width = mHandle.osd.texBox.size.width;        					
    		int height = mHandle.osd.texBox.size.height;            
    	    		
    		// In case the osdBits has few transparent area
    		GLES20.glEnable(GLES20.GL_BLEND);
    		// Blending is enabled only when an upload occurs, and the setting then persists in the
    		// GL context after this call.
    		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);    		
    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, osdBits);    		
    		// Set the sampler to texture unit 0
    		GLES20.glUniform1i(mHandle.textureUniformOSD, 0);
		}
		// The flag is cleared after drawing, whether or not an upload happened.
		mHandle.osd.shouldUpdate=false;
	}	

	// draw the video
	protected void presentTexture(int videoIndex, View view)
	{

		// Draws a video quad. It computes the quad geometry, binds the attributes, binds one
		// texture per plane to units 0, 1, 2, and uploads the planes when the frame is marked as
		// updated.
		GLES20.glUseProgram(mHandle.programHandle);
				
		FloatBuffer triangleVertices;
		// A non-zoomable panel places the quad at the view's own rectangle.
		if( !mGlView.isZoomable() )
		{
			triangleVertices = createVertex(videoIndex, mViewPortWidth, mViewPortHeight, view.X(), view.Y(), view.Width(), view.Height());
		}
		else
		{
			// When zoomed, the quad is enlarged and shifted so that the zoom rectangle fills the
			// base dimension.
			Size dimension = mGlView.zoomDimension();
			RectF view2 = mGlView.zoomView();

			// Example: with a dimension width of 1000 and a zoom rectangle of width 500 starting
			// at 250, wr is 2000 and x is -500. The visible slice 250..750 is then stretched
			// across 0..1000.
			float wr = dimension.width*dimension.width/view2.width();
			float hr = dimension.height*dimension.height/view2.height();
			float x = -wr*view2.left/dimension.width ;
			float y = -hr*view2.top/dimension.height;
		
			triangleVertices = createVertex(videoIndex, mViewPortWidth, mViewPortHeight, (int)x, (int)y, (int)wr,(int)hr);
		}

		triangleVertices.position(0);
		GLES20.glVertexAttribPointer(mHandle.positionSlot, 3, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices);

		triangleVertices.position(3);
		GLES20.glVertexAttribPointer(mHandle.colorSlot, 4, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices);
		// Set the texture coordinates and link with "TexCoordIn"
		triangleVertices.position(7);
		GLES20.glVertexAttribPointer(mHandle.texCoordSlot, 2, GLES20.GL_FLOAT, false, 9 * BYTE_PER_FLOAT, triangleVertices);
		
		// Activate each texture
		GLHandle.GLVideo tmpVdo = mHandle.video.get(videoIndex); 
		// Plane i is bound to texture unit i, so the Y, U and V planes use units 0, 1 and 2.
		for(int i = 0; i < tmpVdo.texBoxs.size(); i++)
		{			
			GLHandle.TextureBox tmpTexBox = tmpVdo.texBoxs.get(i);		
        	
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmpTexBox.texture[0]);

			if(tmpVdo.shouldUpdate)
			{			    
				 // Each upload sends the entire plane array at the padded texture size as
				 // single-byte luminance samples.
				 ByteBuffer texBits = ByteBuffer.wrap(tmpVdo.videoBits.get(i));
	    			
		    		texBits.order(ByteOrder.nativeOrder());
		    		texBits.position(0);
		        		            		        
		    		int width = tmpTexBox.size.width;
		    		int height = tmpTexBox.size.height;
		    		
		    	    		// glTexImage2D uses the padded box size, matching the array length
		    	    		// allocated in beginVideo for YUV planes.
		    	    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, texBits);		    	    		
		    	    		
		    	    		// The sampler uniforms are set only during an upload; their values
		    	    		// persist in the program between frames.
		    	    		if(i==0)
		    	    			GLES20.glUniform1i(mHandle.textureUniformY, i);
		    	    		else if(i==1)
		    	    			GLES20.glUniform1i(mHandle.textureUniformU, i);
		    	    		else if(i==2)
		    	    			GLES20.glUniform1i(mHandle.textureUniformV, i);
			}
		}
		// Cleared after all planes are bound, so the next frame re-uploads only after beginVideo
		// flags it again.
		tmpVdo.shouldUpdate=false;
 
	}	
	/**
	 * Entry point that makes rendering possible. It must run on the thread with the GL context
	 * current, because the rebuild compiles shaders.
	 */
	protected void setResolution( int x, int y, int w, int h)
	{
		mLock.lock();
		SetViewPort(x, y, w, h);
		reInitalize();
		mReady=true;
		mLock.unlock();
        }
    
    /**
     * Discards the old handle with its programs, video entries and overlay, then builds a new one;
     * every channel then starts with fresh buffers.
     */
    protected void reInitalize()
    {
        if( mHandle != null ) {
            mHandle.release();
            mHandle = null;
        }
        mHandle = new GLHandle();
        this.initialize();
        
    }

	/**
	 * Shader errors are printed and swallowed, so setResolution still marks the renderer ready
	 * even if compilation or linking fails.
	 */
	protected void initialize()
    	{
    		try
    		{
    			// Setup shaders    		
           	    compileShaders();
    		}
             catch(Exception e)
    	      {
                	e.printStackTrace();
    	      }
    		
    	}
    	
    	// Removes all the video buffers, but does not release the handle
    	protected void flush()
    	{
    		// Emptying the list under the lock means a frame in progress is never drawn from
    		// half-cleared data. Each channel's next beginVideo creates a new entry.
    		mLock.lock();
    		if(mHandle==null)
    		{
    			mLock.unlock();
    			return;
    		}
    		mHandle.video.clear();
    		mLock.unlock();
    	}
    	/**
    	 * Only stores the rectangle; it takes effect in the next _update through glViewport.
    	 */
    	protected void SetViewPort(int x, int y, int w, int h)
    	{
    		mViewPortX=x;
    		mViewPortY=y;
    		mViewPortWidth=w;
    		mViewPortHeight=h;
    	}
    	/**
    	 * Rounds each dimension up to the smallest power of two between 16 and 4096, so 640x480
    	 * becomes 1024x512 and 10x10 becomes 16x16. A dimension above 4096 leaves 0. The method
    	 * always returns true.
    	 */
    	protected boolean InitTexture( int width, int height, GLHandle.TextureBox box)
    	{
    		int[] sizeArray = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
    	    int x=0 , y = 0;
    	    // The loop stops at the first size large enough; x stays 0 until then.
    	    for (int i = 0;i<sizeArray.length;i++)
    	    {
    	    	x = (sizeArray[i] >= width)?sizeArray[i]:x;
    	        if(x!=0)
    	            break;
    	    }
    	    for (int i = 0;i<sizeArray.length;i++)
    	    {
    	    	y = (sizeArray[i] >= height)?sizeArray[i]:y;
    	        if(y!=0)
    	            break;
    	    }
    	    box.size.width=x;
    	    box.size.height=y;
    	    return true;   		
    	}
    	/**
    	 * Creates the overlay's GL texture on first use, with linear filtering, then clears the
    	 * flag so creation happens once per overlay object.
    	 */
    	protected void GenTextureIfNeed()	
    	{
    		if(mHandle.osd.shouldGenTexture)
    		{
    			GLES20.glGenTextures(1, mHandle.osd.texBox.texture, 0);
    			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0]);
    			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    		 	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    			mHandle.osd.shouldGenTexture=false;

    		}
    	}
    	/**
    	 * Creates one GL texture per plane of the given video entry while its flag is set. It must
    	 * run before presentTexture binds texture[0].
    	 */
    	protected void GenTextureIfNeed(int videoIndex)	
    	{
    		GLHandle.GLVideo video = mHandle.video.get(videoIndex);
           if(video.shouldGenTexture)
           {
        	   for(int i=0;i<video.texBoxs.size();i++)
        	   {
        		   GLHandle.TextureBox textureBox = video.texBoxs.get(i);
        		   GLES20.glGenTextures(1, textureBox.texture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureBox.texture[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    		 	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        	   }   
		   
        	   video.shouldGenTexture=false;
           }
    	}
    	
        /**
         * Compiles one shader and returns its GL name. A failed create or compile throws, and a
         * failed compile deletes the shader first.
         */
        protected int compileShader(String shaderSrc, int shaderType) throws Exception
        {
            int shader = GLES20.glCreateShader(shaderType);
    	    if (shader==0)
            {
    	    	throw new Exception("glCreateShader null");
            }          
	    GLES20.glShaderSource(shader, shaderSrc);
	    GLES20.glCompileShader(shader);
	   
            int[] compiled=new int[1];
	    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS,compiled,0);

            if (compiled[0] == 0)
            {
                GLES20.glDeleteShader(shader);
                throw new Exception("glGetShaderiv null");
            }
            return shader;
        }
    	/**
    	 * Attaches both shaders and links the program. A failed link logs the GL info log, deletes
    	 * the program and throws a RuntimeException.
    	 */
    	protected void linkProgram(int program,int vertexShader,int fragmentShader) throws Exception
    	{
            GLES20.glAttachShader(program,vertexShader);
    	    GLES20.glAttachShader(program,fragmentShader);
    	    GLES20.glLinkProgram(program);
    	    int[] linked= new int[1];
    	    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS,linked,0);
    	    if (linked[0] == 0)
    	    {
    	    	Log.e(TAG,GLES20.glGetProgramInfoLog(program));
    	        GLES20.glDeleteProgram(program);
    	        throw new RuntimeException("failed to link program");
    	    }
    	}
    	/**
    	 * Builds two programs on mHandle and records their attribute and uniform locations: one
    	 * converts Y/U/V planes to RGB, and one draws the RGBA overlay. The attribute arrays are
    	 * enabled here, once per program.
    	 */
    	protected void  compileShaders() throws Exception
        {
    		String vertexdShader=
    		    "attribute vec4 Position;" +
            		"attribute vec4 SourceColor;" +
            
            		"attribute vec2 TexCoordIn;" +
            
            		"uniform   mat3 ScaleMat;"+
            		"uniform   vec4 TranslateMat;"+
            		"uniform   vec4 ScaleAjustShiftMat;"+
            		"varying   vec2 TexCoordOut;" +
            		"varying   vec4 DestinationColor;" +            
            		"void main(void) {" +
            		"DestinationColor = SourceColor;" +        	        	
            		"gl_Position = DestinationColor * Position;" +
            		"TexCoordOut = TexCoordIn;" + // pass through
	        	"}"; 	
	        	
    	    // converts the Y, U and V planes to RGB
    	    String fragmentShader =
    		"varying mediump vec4 DestinationColor;" +
            		"varying mediump vec2 TexCoordOut;" +
            		"uniform sampler2D TextureY;" +
            		"uniform sampler2D TextureU;" +
            		"uniform sampler2D TextureV;" +
     
            		"const mediump vec3 delYuv     = vec3(-16.0/255.0 , -128.0/255.0 , -128.0/255.0);"+
            		"const mediump vec3 matYUVRGB1 = vec3(1.164,    0.0 ,  1.596  );"+
            		"const mediump vec3 matYUVRGB2 = vec3(1.164, -0.391 , -0.813  );"+
            		"const mediump vec3 matYUVRGB3 = vec3(1.164,  2.018 ,   0.0   );"+
            
            		"void main(void){" +
            		"mediump vec3 yuvColor;"+ 
            		"mediump vec2 texcoord;"+ 
            		"texcoord = TexCoordOut * 1.0;"+ 
            		"yuvColor.x = texture2D( TextureY, TexCoordOut ).x;"+
            		"yuvColor.y = texture2D( TextureU, texcoord ).x;"+
            		"yuvColor.z = texture2D( TextureV, texcoord ).x;"+
            		"yuvColor += delYuv;"+
            		"mediump vec4 rgbColor;"+ 
            		"rgbColor.x = dot(yuvColor,matYUVRGB1);"+  
            		"rgbColor.y = dot(yuvColor,matYUVRGB2);"+  
            		"rgbColor.z = dot(yuvColor,matYUVRGB3);"+  
            		"rgbColor.w = 1.0;"+  
            		"gl_FragColor = rgbColor;" +    
            		"}";			
            // The YUV shader subtracts 16/255 from luma and 128/255 from each chroma sample, then
            // applies the conversion rows. For example, Y=235 with U=V=128 gives (219/255)*1.164,
            // about 1.0 on each channel, which is white.
            int vertShader = compileShader(vertexdShader, GLES20.GL_VERTEX_SHADER);

    	    int fragShader = compileShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);
    	    	    
    	    // Any failure from here on propagates to initialize, which prints and discards it.
    	    mHandle.programHandle = GLES20.glCreateProgram();
    	    if (mHandle.programHandle==0)
                {
    	    	    throw new Exception("glCreateProgram null");
                }
            linkProgram(mHandle.programHandle,vertShader,fragShader);                              	    
    	    GLES20.glUseProgram(mHandle.programHandle);
    
    	    // The location names must match the attribute and uniform names declared in the shader
    	    // strings above.
    	    mHandle.positionSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "Position");  
    	    mHandle.colorSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "SourceColor");
    	    mHandle.texCoordSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "TexCoordIn");
    	    GLES20.glEnableVertexAttribArray(mHandle.positionSlot);
    	    GLES20.glEnableVertexAttribArray(mHandle.colorSlot);
    	    GLES20.glEnableVertexAttribArray(mHandle.texCoordSlot);
    
    
    	    mHandle.scaleMat = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleMat");  
    	    mHandle.scaleAjustShiftMat = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleAjustShiftMat");
    	    mHandle.translateMat= GLES20.glGetUniformLocation(mHandle.programHandle, "TranslateMat");
    
    	    mHandle.textureUniformY = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureY");
    	    mHandle.textureUniformU = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureU");
    	    mHandle.textureUniformV = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureV");
            mHandle.textureUniformVideo = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureVideo");	    
	    //for osd picture
	    String vertexdShader2=  
			    "attribute vec4 Position;" +
	            		"attribute vec4 SourceColor;" +
	            		"attribute vec2 TexCoordIn;" +	            
	            		"varying   vec2 TexCoordOut;" +
	            		"varying   vec4 DestinationColor;" +               
	            		"void main(void) {" +
	            		"DestinationColor = SourceColor;" +        	        	
	            		"gl_Position = DestinationColor * Position;" +
	            		"TexCoordOut = TexCoordIn;" + // pass through
		        	"}"; 				
	    // The overlay fragment colour is the vertex colour times the texture sample. Since
	    // createOSDVertex sets the colour to all ones, the texture is shown unchanged, including
	    // its alpha.
	    String fragmentShader2 = 
            		"varying mediump vec4 DestinationColor;"+
            		"varying mediump vec2 TexCoordOut;"+
            		"uniform sampler2D TextureOSD;"+
            		"void main(void){"+            		
                 
            		"gl_FragColor = DestinationColor * texture2D(TextureOSD, TexCoordOut);"+
            		"}";
	    // The overlay program is linked without a glUseProgram here; presentOSD selects it each
	    // frame.
	    int vertShader2 = compileShader(vertexdShader2, GLES20.GL_VERTEX_SHADER);	    
	    int fragShader2 = compileShader(fragmentShader2, GLES20.GL_FRAGMENT_SHADER);
	    //create the program 
            mHandle.osd_programHandle = GLES20.glCreateProgram();

    	    if (mHandle.osd_programHandle==0)
                {
    	    	    throw new Exception("glCreateProgram null");
                }       
            linkProgram(mHandle.osd_programHandle,vertShader2,fragShader2);                              	    



    	    mHandle.osd_positionSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "Position");  
    	    mHandle.osd_colorSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "SourceColor");
    	    mHandle.osd_texCoordSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "TexCoordIn");
    	    GLES20.glEnableVertexAttribArray(mHandle.osd_positionSlot);
    	    GLES20.glEnableVertexAttribArray(mHandle.osd_colorSlot);
    	    GLES20.glEnableVertexAttribArray(mHandle.osd_texCoordSlot);



    	    mHandle.textureUniformOSD = GLES20.glGetUniformLocation(mHandle.osd_programHandle, "TextureOSD");
    		  
        }    	
    	/**
    	 * Builds a 4-vertex quad for the video at videoIndex from a pixel rectangle in the
    	 * viewport. Texture coordinates are scaled so that only the filled part of the padded
    	 * texture is sampled.
    	 */
    	protected FloatBuffer createVertex(int videoIndex, float viewportWidth, float viewportHeight, int x, int y, int w , int h)
    	{
    		// Build an Vertex array to render each rectangle.
    		// The Vertex format is X,Y,Z,R,G,B,A,U,V
			float left=   x*2.0f/viewportWidth+ -1;
			// Pixels map to normalised coordinates, with y flipped. In a 1000x800 viewport, x=0
			// gives -1, x+w=1000 gives 1, y=0 gives 1 and y+h=800 gives -1.
			float top=    1 -y*2.0f/viewportHeight;
			float right=  (x+w)*2.0f/viewportWidth + -1;
			float bottom= 1 - (y+h)*2.0f/viewportHeight;
    	    // Vertex order is bottom-right, top-right, top-left, bottom-left; the index buffer in
    	    // mHandle selects the triangles.
    	    float[] triangleVerticesData1 = {
            // X, Y, Z,R ,  G , B ,A ,U ,V
            right, bottom,  0, 1 , 1 , 1 ,1 , 1 , 1 ,
            right, top ,    0, 1 , 1 , 1 ,1 , 1 , 0 ,
            left,  top,     0, 1 , 1 , 1 ,1 , 0 , 0 ,
            left, bottom,   0, 1 , 1 , 1 ,1 , 0 , 1
    	    };
    	    GLHandle.GLVideo video = mHandle.video.get(videoIndex);
    	    GLHandle.TextureBox  textureBox= video.texBoxs.get(0);
    	    // The ratios come from the first plane's box. A 640x480 frame in a 1024x512 texture
    	    // gives 0.625 and 0.9375.
    	    float ratioX = video.size.width*1.0f/textureBox.size.width;
    	    float ratioY = video.size.height*1.0f/textureBox.size.height;
    	    // Texture Adjust, is there any better way?
    	    triangleVerticesData1[7]=ratioX;
    	    // Only the nonzero texture coordinates are overwritten: bottom-right becomes (ratioX,
    	    // ratioY), top-right U becomes ratioX, and bottom-left V becomes ratioY. Top-left
    	    // stays at (0,0).
    	    triangleVerticesData1[8]=ratioY;
    	    triangleVerticesData1[7+9]=ratioX;
    	    triangleVerticesData1[8+9]=0;
    	    triangleVerticesData1[8+27]=ratioY;
    
             // GL reads vertex data from native memory, so a direct buffer in native byte order is
             // required.
             FloatBuffer mTriangleVertices = ByteBuffer.allocateDirect(triangleVerticesData1.length * BYTE_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	     mTriangleVertices.put(triangleVerticesData1);
    	     mTriangleVertices.position(0);
    	     return mTriangleVertices;
    	}
    	/**
    	 * Same quad construction as createVertex, but the texture coordinates are scaled by the
    	 * overlay size and its padded texture box.
    	 */
    	protected FloatBuffer createOSDVertex(int viewportWidth , int viewportHeight,int x, int y, int w,int h)
    	{
    		// Build an Vertex array to render each rectangle.
    		// The Vertex format is X,Y,Z,R,G,B,A,U,V
		float left=   x*2.0f/viewportWidth+ -1;
		float top=    1 -y*2.0f/viewportHeight;
		float right=  (x+w)*2.0f/viewportWidth + -1;
		float bottom= 1 - (y+h)*2.0f/viewportHeight;
    	    float[] triangleVerticesData1 = {
            // X, Y, Z,R ,  G , B ,A ,U ,V
            right, bottom,  0, 1 , 1 , 1 ,1 , 1 , 1 ,
            right, top ,    0, 1 , 1 , 1 ,1 , 1 , 0 ,
            left,  top,     0, 1 , 1 , 1 ,1 , 0 , 0 ,
            left, bottom,   0, 1 , 1 , 1 ,1 , 0 , 1
    	    };
    	    
    	    // A 300x200 overlay in a 512x256 texture gives 0.5859 and 0.78125.
    	    float ratioX = mHandle.osd.size.width*1.0f/mHandle.osd.texBox.size.width;      
    	    float ratioY = mHandle.osd.size.height*1.0f/mHandle.osd.texBox.size.height;
    	    // Texture Adjust, is there any better way?
    	    triangleVerticesData1[7]=ratioX;
    	    triangleVerticesData1[8]=ratioY;
    	    triangleVerticesData1[7+9]=ratioX;
    	    triangleVerticesData1[8+9]=0;
    	    triangleVerticesData1[8+27]=ratioY;

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(triangleVerticesData1.length * BYTE_PER_FLOAT);
        byteBuffer.order(ByteOrder.nativeOrder());
             FloatBuffer mTriangleVertices2= byteBuffer.asFloatBuffer();
    	     mTriangleVertices2.put(triangleVerticesData1);
    	     mTriangleVertices2.position(0);
    	     return mTriangleVertices2;
    	}
    	/**
    	 * Accessors for the viewport rectangle set by setResolution.
    	 */
    	public  int getViewPortX()
    	{
    		return mViewPortX;
    	}
    	public  int getViewPortY()
    	{
    		return mViewPortY;
    	}
    	public  int getViewPortWidth()
    	{
    		return mViewPortWidth;
    	}
    	public  int ViewPortHeight()
    	{
    		return mViewPortHeight;
    	}
    /**
     * Forwards to the native side, which decides when the next frame is produced.
     */
    public void requestRender(){
        nativeRequestRender();
    }

	/**
	 * Stores the settings and raises the flag. The capture happens inside the next update call,
	 * not here.
	 */
	public void DoSnapShot(ICatchScreenshotConfig screenshotConf)
	{
		m_screenshotConf = screenshotConf;
		m_bDoSnapshot = true;
	}
}
