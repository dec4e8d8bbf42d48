/*
 * Renders a 3D slideshow into a GLSurfaceView. Pictures from a background-loading playlist become
 * textured boxes that are thrown from near an orbiting camera onto a large table by a physics
 * simulation, and are removed once they have been shown long enough and are out of view.
 * GLSurfaceView calls onSurfaceCreated first, which reads preferences and decodes bitmaps, then
 * onSurfaceChanged, which rebuilds the playlist and every GL object from those bitmaps, then
 * onDrawFrame each frame, which paces the frame and calls RenderScene. Each picture is a
 * PictureListEntry that pairs a thin visible model with a thicker physics model whose transform is
 * copied back every frame. Public entry points lock on the renderer, so state restored from
 * another thread is only applied inside RenderScene on the render thread.
 */
package nils.slideshow5000;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import nils.engine5000.BaseModel;
import nils.engine5000.Camera;
import nils.engine5000.CombinedModel;
import nils.engine5000.FrameBuffer;
import nils.engine5000.OpenGLhelper;
import nils.engine5000.PhysicsManager;
import nils.engine5000.PointLight;
import nils.engine5000.Shader;
import nils.engine5000.ShaderCache;
import nils.engine5000.Texture;

/**
 * Implements the GLSurfaceView.Renderer callbacks; one instance serves either an activity or a
 * live wallpaper, whichever non-null owner the constructor receives.
 */
public class VisualiserViewOGLRenderer implements GLSurfaceView.Renderer
{	
	public static final boolean debugLog = true;

	protected Slideshow5000Activity m_MainActivity;
	protected LiveWallpaperServiceNewer m_LiveWallpaperService;
	public Context 			 		m_Context;
	protected Application	 		m_Application;
	protected boolean		 		m_bDrawFPS = false;
	protected Paint			 		m_FPSpaint;
	protected boolean		 		m_b16BitsPictures = false;
	protected boolean		 		m_b16BitsRenderer = false;
	protected boolean		 		m_bRenderShadow = true;
	protected boolean		 		m_bRenderToSmallerSurface = false;
	/**
	 * Render-target scale used when the low-resolution preference is on: a 1080x1920 screen
	 * renders into a 540x960 framebuffer that is then stretched back over the screen.
	 */
	protected float			 		m_SmallerSurfaceScaleFactor = 0.5f;
	protected boolean		 		m_bShuffle = true;
	protected boolean		 		m_bGlossy = true;
	protected boolean		 		m_bSound = false;
	/**
	 * Only honoured for the live wallpaper; onSurfaceCreated forces it off when there is no
	 * wallpaper service.
	 */
	protected boolean   			m_bLimitFrameRate = true;
	/**
	 * Index from 0 to 18 that chooses the table bitmap in LoadAllNonOpenGLAssets; the free version
	 * always uses 0.
	 */
	protected int			  		m_Background = 0;
	protected boolean		 		m_bPolaroids = false;
	protected double         		m_TotalElapsed;
	protected long 			 		m_LastTime = 0;
	protected long			 		m_StartTime = 0;
	protected int            		m_RenderWidth;
	protected int            		m_RenderHeight;
	protected PhysicsManager		m_PhysicsManager;
	protected int		     		m_RealScreenWidth  = 666;
	protected int		     		m_RealScreenHeight = 666;
	protected BaseModel      		m_Table;
	protected Texture        		m_TableTexture;
	protected int			 		m_TableRigidBodyHandle = -1;
	/**
	 * The table is a 300 by 5 by 300 box centred at y = -2.5, so its top face lies at y = 0, where
	 * pictures land.
	 */
	final static float   	m_TableSize = 300;
	final static float   	m_TableThickness = 5.0f;
	/**
	 * The table texture repeats 20 times across each side of the box.
	 */
	final static float   	m_TableUVscale = 20.0f;
	protected Texture m_ShadowTexture;
	/**
	 * Pictures currently in the scene, oldest first; the last entry is the newest throw, which
	 * gets the shadow and is drawn after the table.
	 */
	protected ArrayList<PictureListEntry> m_PictureList = new ArrayList<PictureListEntry>();
	protected PointLight m_Light;
	protected Camera m_Camera;
	final static float m_CameraHeight         = 15;
	final static float m_CameraMovementRadius = 120.0f;
	/**
	 * Static, like m_PictureSpawnInterval and m_PhotoFrameSize, so a value read from preferences
	 * by one renderer instance is seen by every instance; onSurfaceCreated recomputes it from the
	 * camera-speed preference.
	 */
	static  double m_CameraSpeedMult  = 0.4f/20.0f;
	protected float    m_CameraAngle        = 0.0f;
	static double m_PictureSpawnInterval = 7.0f;
	/**
	 * Starts equal to the spawn interval, so the first load request is made on the first frame
	 * with a positive elapsed time.
	 */
	protected float    m_TimeSinceLastThrownPicture = (float) m_PictureSpawnInterval;
	/**
	 * True from the moment a background load is requested until CheckPictureLoaded consumes the
	 * result; while it is true the spawn timer does not advance.
	 */
	protected boolean  m_bLoadRequested = false;
	protected String   m_LastRequestedFileToLoad = null;
	protected String   m_CurrentShowingFile = null;
	protected PicturePlaylist    m_PlayList;
	protected Random   m_Random = new Random();
	protected FrameBuffer m_SmallerSurface = null;
	protected Shader   m_SmallerSurfaceBlitShader = null;
	protected Shader   m_PictureShader = null;
	protected ShaderCache m_ShaderCache;
	protected FakeShadow  m_FakeShadow = null;
	final static float  m_ProjectionYFOV = 70.f;
	final static float  m_ProjectionNear = 1.0f;
	final static float  m_ProjectionFar = 500.0f;
	static float   m_PhotoFrameSize = 15;
	protected Bitmap	 m_WhiteBitmap = null;
	protected Bitmap	 m_RedBitmap = null;
	protected Bitmap	 m_TableBitmap = null;
	protected Bitmap	 m_ShadowBitmap = null;
	protected Bitmap	 m_PolaroidBackgroundBitmap = null;
	protected Texture	 m_PictureWhiteTexture;
	protected Texture	 m_PictureRedTexture;
	protected Texture	 m_PolaroidBackgroundTexture;
	/**
	 * Set by onRestoreInstanceState on any thread and consumed on the render thread at the start
	 * of RenderScene.
	 */
	protected Bundle 	 m_PendingRestoreBundle = null;
	protected boolean	 m_bIsFree = true;
	/**
	 * Lets LoadAllOpenGLAssets release the previous set of GL objects when the surface changes
	 * again.
	 */
	protected boolean    m_bOpenGLAssetsLoaded = false;
	/**
	 * Counts constructed renderers; each instance keeps its own number only to tag its log lines.
	 */
	private static int			m_NumInstances = 0;
	private int					m_MyInstance = 0;
	
	/**
	 * Full-screen quad with five floats per vertex: clip-space x, y, z, then texture u, v. The
	 * corners run from (-1,-1) to (1,1) and map to uv (0,0) to (1,1).
	 */
	final float[] _quadv = {
			-1,  -1, 0,  0, 0,
			-1,   1, 0,  0, 1,
			 1,   1, 0,  1, 1,
			 1,  -1, 0,  1, 0
	};
	/**
	 * Two triangles, 0-1-2 and 2-3-0, that together cover the quad.
	 */
	final short[] _quadi = {
			0, 1, 2, 2, 3, 0
	};
	private FloatBuffer _qvb;
	private ShortBuffer _qib;	
	final private static int FLOAT_SIZE_BYTES = 4;
	/**
	 * One vertex is 5 floats of 4 bytes, so each attribute repeats every 20 bytes.
	 */
	final private static int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	final private static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	/**
	 * Counted in floats, not bytes, because it is passed to FloatBuffer.position: an offset of 3
	 * skips x, y, z to reach u.
	 */
	final private static int TRIANGLE_VERTICES_DATA_TEX_OFFSET = 3;
	
    protected Vector3f m_TmpVec0 = new Vector3f();
    private double m_FPSelapsed;
    private int m_FPSnumFrames;
    private float m_CurrentFPS;

    final static float m_PictureThrowY = 10.0f;
    final static float m_PhotoThickness = 0.01f;
    final static float m_FrameWidth = 0.5f;
    // this factor makes sure the thickness of the photo is enough so it doesn't
    // accidentally fall under the table from too high a speed impact
    final static float m_PhotoThicknessForPhysics = 0.3f;
    /**
     * How far behind the camera, along its direction of travel, a picture starts its flight.
     */
    final static float m_ThrowOriginCameraPosMultiplier = 10.0f;
    final static float m_ThrowForce = 1.0f;
    /**
     * Angle in radians added to the current camera angle to find where the camera will be shortly;
     * the throw is aimed along that direction.
     */
    final static float m_AnglePredictionAdd = 0.1f;
    /**
     * Random torque per axis is nextFloat times this multiplier minus half of it, so X and Z fall
     * in [-0.5, 0.5) and Y falls in [-0.75, 0.75).
     */
    final static float m_RandomTorqueXZmult = 1.0f;
    final static float m_RandomTorqueYmult = 1.5f;
    final static float m_LightHeight = 200.0f;
    final static float m_LightAmbient = 0.15f;
    /**
     * Scratch objects reused across frames, so the render thread does not allocate vectors and
     * matrices every frame.
     */
    protected Vector3f tmpVector = new Vector3f();
    protected Matrix3f tmpMatrix = new Matrix3f();
    protected Vector3f campos = new Vector3f();
    protected Vector3f targetPoint = new Vector3f();
    
    /**
     * Seconds a picture must have existed before it can be removed, which gives it time to land.
     */
    final static double m_minPictureLifeTime       = 4.0f;
    
    protected Vector3f m_tmpPos = new Vector3f();
    
	/**
	 * Records the owner and takes the Application from whichever owner is non-null, trying the
	 * activity first. The free/pro flag is read from that Application, which is cast to
	 * Slideshow5000Application.
	 */
	public VisualiserViewOGLRenderer(Context ctx, Slideshow5000Activity ownerActivityIfAny, LiveWallpaperServiceNewer ownerLiveWallpaperServiceIfAny)
	{
		super();
		m_NumInstances ++;
		m_MyInstance = m_NumInstances;
		Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: constructor entered", m_MyInstance));
		m_MainActivity=ownerActivityIfAny;
		m_LiveWallpaperService = ownerLiveWallpaperServiceIfAny;
		m_Context = ctx;
		
		if (m_MainActivity != null)
			m_Application = m_MainActivity.getApplication();
		else
		{
			if (m_LiveWallpaperService != null)
				m_Application = m_LiveWallpaperService.getApplication();
			else
				m_Application = null;
		}
		
		m_bIsFree = ((Slideshow5000Application)m_Application).IsFreeVersion();
	}

	/**
	 * Counts frames and accumulated seconds, and publishes an average once more than 2.5 s have
	 * gathered. For example, 75 frames over 2.6 s gives about 28.8 FPS, after which both counters
	 * restart.
	 */
	private void UpdateFPS(double elapsed)
	{
        m_FPSnumFrames++;
        // The frame rate is averaged over a period of 2.5 seconds
        m_FPSelapsed += elapsed;
        if( m_FPSelapsed > 2.5f ) 
        {
        	m_CurrentFPS = (float)(m_FPSnumFrames / m_FPSelapsed);
        	m_FPSelapsed = 0;
        	m_FPSnumFrames  = 0;
        }
        
	}
	
	private float m_PrevFps = 0;
	/**
	 * Nothing is drawn on screen. When enabled, the current average is logged, but only when it
	 * differs from the value logged last time.
	 */
	private void DrawFPS()
	{
		if(m_bDrawFPS)
		{
            String _text = String.format("FPS: %f",m_CurrentFPS);
            if (m_CurrentFPS!= m_PrevFps)
            	Log.i("Slideshow5000", String.format("(instance %d): %s", m_MyInstance, _text));
            m_PrevFps = m_CurrentFPS;
		}
	}

	/**
	 * Consumes every touch event without acting on it.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		return true;
	}

	// Called to draw the current frame.
	public void onDrawFrame(GL10 gl) 
	{
		synchronized (this)
		{
			// Elapsed time is measured before any sleep below, so the time spent sleeping is
			// counted in the next frame's elapsed value.
			long currentTime = System.currentTimeMillis();
			final double elapsed = (double) (currentTime-m_LastTime) / 1000.0f;
			m_LastTime = currentTime;
			m_TotalElapsed += elapsed;
			{
				// dt runs from the end of the previous frame's pacing step to now. Sleeping 33 -
				// dt keeps frame starts at least 33 ms apart: a dt of 20 sleeps 13 ms, while a dt
				// of 33 or more does not sleep.
				long dt = currentTime - m_StartTime;
				if (m_bLimitFrameRate && dt < 33) // 33 ms is about, 30 FPS
				{
					try
					{
						Thread.sleep(33-dt);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				}
				// Taken after the sleep, so the next frame's dt includes this frame's rendering
				// time.
				m_StartTime     = System.currentTimeMillis();
			} 

			try
			{
				RenderScene(elapsed);
			}
			catch (RuntimeException e)
			{
				throw e;
			}

			UpdateFPS(elapsed);
			DrawFPS();

		}
	}

    /**
     * Runs after onSurfaceCreated and on every size change. It records the new size, restarts all
     * timers and load state, replaces the playlist and its preloader thread, and rebuilds every GL
     * object. The playlist must exist before LoadAllOpenGLAssets runs, because that method hands
     * it the screen size.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	synchronized (this)
    	{
    		Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: onSurfaceChanged called", m_MyInstance));
    		OpenGLhelper.FillVendorInfo();
    		m_RealScreenHeight = height;
    		m_RealScreenWidth  = width;
    		m_RenderWidth      = m_RealScreenWidth;
    		m_RenderHeight     = m_RealScreenHeight;
    		m_TotalElapsed  = 0.f;
    		m_LastTime        = System.currentTimeMillis();
    		m_StartTime       = System.currentTimeMillis();
    		m_TimeSinceLastThrownPicture = (float) m_PictureSpawnInterval;
    		m_bLoadRequested = false;
    		m_CurrentShowingFile = null;
    		m_LastRequestedFileToLoad = null;
    		
    		// The old preloader thread is stopped before its playlist is replaced.
    		if (m_PlayList != null)
    			m_PlayList.StopPreloaderThread();
    		m_PlayList = PicturePlaylist.CreateFromCategorisedPlayList(m_Context, ((Slideshow5000Application)m_Application).m_PlayList, m_b16BitsPictures,m_bShuffle,this.m_bPolaroids, ((Slideshow5000Application)m_Application));
    		m_PlayList.StartPreloaderThread();
    		try
    		{
    			LoadAllOpenGLAssets();
    		}
    		catch (RuntimeException e)
    		{
    			// A failure while building GL objects is logged rather than rethrown, so the
    			// callback returns normally.
    			Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: runtime exception during LoadOpenGLAssets (%s)", m_MyInstance,e.getMessage()));
    		}
    	}
    }

    /**
     * Reads every rendering preference into fields, then decodes bitmaps and sets up the light and
     * the blit quad. No GL objects are created here; that waits for onSurfaceChanged.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	synchronized (this)
    	{
    		Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: onSurfaceCreated called", m_MyInstance));

    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_Context);

    		m_bRenderShadow = sharedPrefs.getBoolean("shadowsPref", true);
    		if (m_bRenderShadow)
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting shadow rendering to true", m_MyInstance));
    		else
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting shadow rendering to false", m_MyInstance));

    		m_bRenderToSmallerSurface = sharedPrefs.getBoolean("lowresPref", false);
    		m_bShuffle = sharedPrefs.getBoolean("shufflePref", true);
    		m_bPolaroids       = sharedPrefs.getBoolean("polaroidPref", false);
    		// Spawn interval in seconds, default 7, stored in the static field shared by all
    		// instances.
    		m_PictureSpawnInterval = sharedPrefs.getInt("spwanIntervalPref", 7);
    		
    		double minCamSpeedMult  = 0.01;
    		double maxCamSpeedMult  = 0.03;
    		int camSpeedValue  = sharedPrefs.getInt("cameraSpeedPref", 50);
    		// Maps the 0-100 slider to 0.01-0.03 radians per second. The default 50 gives 0.01 +
    		// 0.02 * 0.5 = 0.02, which is one full orbit in about 314 s.
    		m_CameraSpeedMult = minCamSpeedMult + (maxCamSpeedMult-minCamSpeedMult) * ((double)camSpeedValue / 100.0d);
    		
    		if (m_bRenderToSmallerSurface)
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting render to smaller surface to true", m_MyInstance));
    		else
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting render to smaller surface to false", m_MyInstance));
    		
    		// These list preferences are stored as strings; "0" selects 16 bits and any other
    		// value selects 32 bits.
    		if (sharedPrefs.getString("renderBitDephtPref","1").equals("0"))
    		{
    			m_b16BitsRenderer = true;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting renderer to 16 bits", m_MyInstance));
    		}
    		else
    		{
    			m_b16BitsRenderer = false;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting renderer to 32 bits", m_MyInstance));
    		}
    		
    		if (sharedPrefs.getString("pictureBitDephtPref","1").equals("0"))
    		{
    			m_b16BitsPictures = true;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting pictures format to 16 bits", m_MyInstance));
    		}
    		else
    		{
    			m_b16BitsPictures = false;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting pictures format to 32 bits", m_MyInstance));
    		}
    		
    		// "0" selects a glossy finish, which turns on specular on the picture materials and
    		// picks the Phong picture shader; any other value gives a matte finish.
    		if (sharedPrefs.getString("pictureFinishPref","0").equals("0"))
    		{
    			m_bGlossy = true;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting pictures finish to glossy", m_MyInstance));
    		}
    		else
    		{
    			m_bGlossy = false;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting pictures finish to matte", m_MyInstance));
    		}

    		m_bSound = sharedPrefs.getBoolean("soundPref", false);

    		if (m_bSound)
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting sound to true", m_MyInstance));
    		else
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting sound to false", m_MyInstance));
    		
    		if (m_LiveWallpaperService!=null)
    		{
    			m_bLimitFrameRate = sharedPrefs.getBoolean("limitFrameRate", true);
    			if (m_bLimitFrameRate)
    				Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting limit framerate to true", m_MyInstance));
    			else
    				Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting limit framerate to false", m_MyInstance));
    		}
    		else
    			m_bLimitFrameRate = false;

    		// Parsed from a string list preference; a value outside 0 to 18 decodes no new table
    		// bitmap.
    		m_Background       = Integer.parseInt(sharedPrefs.getString("backgroundImage", "0"));
    		
    		// The values 0, 1 and 2 give frame sizes 10, 15 and 20; any other value leaves the
    		// static m_PhotoFrameSize unchanged.
    		String pictureSize = sharedPrefs.getString("pictureSizePref", "1");
    		if (pictureSize.equals("0"))
    		{
    			m_PhotoFrameSize = 10;
    			Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting photo framesize to 10", m_MyInstance));
    		}
    		else
    		{
    			if (pictureSize.equals("1"))
    			{
    				m_PhotoFrameSize = 15;
    				Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting photo framesize to 15", m_MyInstance));
    			}
    			else
    				if (pictureSize.equals("2"))
    				{
    					m_PhotoFrameSize = 20;
        				Log.i("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: Setting photo framesize to 20", m_MyInstance));
        			}
    		}

    		if (m_bIsFree)
    		{
    			m_Background = 0;
    		}
    		
    		m_RenderWidth      = 666;
    		m_RenderHeight     = 666;
    		m_RealScreenWidth  = 666;
    		m_RealScreenHeight = 666;
    		
    		m_CurrentShowingFile = null;
    		m_LastRequestedFileToLoad = null;
    		m_bLoadRequested = false;
    		
    		// Must run after the preferences above, because the bitmap formats and the table image
    		// depend on them.
    		LoadAllNonOpenGLAssets();
    	}	
    }
    
    /**
     * Prepares everything that needs no GL context: the quad buffers for the low-resolution blit,
     * the random seed, the decoded bitmaps and the point light. The bitmaps are kept so
     * LoadAllOpenGLAssets can upload them again each time the surface changes.
     */
    private void LoadAllNonOpenGLAssets()
    {
    	// Client-side arrays passed to glVertexAttribPointer and glDrawElements must be direct,
    	// native-order buffers. The position is reset to 0 after filling so reads start at the
    	// first element.
    	_qvb = ByteBuffer.allocateDirect(_quadv.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
          _qvb.put(_quadv);
          _qvb.position(0);

          // Shorts are 2 bytes, so the 6 indices need 12 bytes.
          _qib = ByteBuffer.allocateDirect(_quadi.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
          _qib.put(_quadi);
          _qib.position(0);
    	
		m_Random.setSeed(System.currentTimeMillis());

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at the resource's own pixel size, without density scaling.
		opts.inScaled = false;
		// In 16-bit mode, images decode as RGB_565 with dithering; otherwise they decode as
		// ARGB_8888.
		if (m_b16BitsRenderer)
		{
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = true;
		}
		else
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		m_WhiteBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.picturewhite, opts);
		m_RedBitmap   = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.picturered, opts);
		m_PolaroidBackgroundBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.polaroid_background, opts);
		if (m_Background == 0)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.oldfence, opts);
		if (m_Background == 1)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_autumn, opts);
		if (m_Background == 2)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_checkerboard, opts);
		if (m_Background == 3)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_cloth_tartan, opts);
		if (m_Background == 4)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_computer, opts);
		if (m_Background == 5)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_concrete, opts);
		if (m_Background == 6)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_floortiles, opts);
		if (m_Background == 7)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_grass, opts);
		if (m_Background == 8)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_kitchen, opts);
		if (m_Background == 9)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_metal, opts);
		if (m_Background == 10)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_romantic, opts);
		if (m_Background == 11)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_rustymetal, opts);
		if (m_Background == 12)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_sand, opts);
		if (m_Background == 13)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_tablecloth1, opts);
		if (m_Background == 14)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_tablecloth_white, opts);
		if (m_Background == 15)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_whitemarble, opts);
		if (m_Background == 16)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_whitemarble2, opts);
		if (m_Background == 17)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_woodenboards, opts);
		if (m_Background == 18)
			m_TableBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.background_black, opts);
		
		// RGB_565 has no alpha channel, so the shadow image uses ARGB_4444 in 16-bit mode to keep
		// one.
		if (m_b16BitsRenderer)
			opts.inPreferredConfig =Bitmap.Config.ARGB_4444;
		else
			opts.inPreferredConfig =Bitmap.Config.ARGB_8888;
		
		m_ShadowBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.shadow, opts);
		opts.inPreferredConfig =Bitmap.Config.RGB_565;
		
		// The light sits 200 units straight above the table centre, with 0.15 ambient and a light
		// grey colour; FakeShadow projects from this position.
		m_Light = new PointLight();
		m_Light.m_Position = new Vector3f(0.f, m_LightHeight, 0.f);
		m_Light.m_Ambient  = m_LightAmbient;
		m_Light.m_Color    = new Vector3f(0.85f, 0.85f, 0.85f);
    }
    
    /**
     * Builds every GL-side object for the current surface: an optional low-resolution framebuffer
     * and blit shader, textures from the stored bitmaps, the camera projection, the table model
     * and picture shader, then a fresh physics world holding only the table. Needs a current GL
     * context, the decoded bitmaps and a non-null m_PlayList.
     */
    private void LoadAllOpenGLAssets()
    {
    	// On a second surface change, the previous set of handles is released before new ones are
    	// created.
    	if (m_bOpenGLAssetsLoaded)
    		FreeOpenGLAssets();
    	
    	OpenGLhelper.checkGlError("LoadAllOpenGLAssets BEGIN", true, true);
		m_ShaderCache = new ShaderCache();
		if (m_bRenderToSmallerSurface)
		{
			// For example, 1080 x 1920 at scale 0.5 gives a 540 x 960 offscreen target; the camera
			// aspect below is computed from these sizes.
			m_RenderWidth = (int) ((float)m_RealScreenWidth  * m_SmallerSurfaceScaleFactor);
			m_RenderHeight = (int) ((float)m_RealScreenHeight * m_SmallerSurfaceScaleFactor);
			m_SmallerSurface = new FrameBuffer();
			m_SmallerSurface.Init(m_RenderWidth, m_RenderHeight, true, true, m_b16BitsRenderer);
			OpenGLhelper.checkGlError("Init framebuffer", true, true);
			m_SmallerSurfaceBlitShader = new Shader(R.raw.simpleblit_vs, R.raw.simpleblit_ps, m_Context, m_ShaderCache);
			OpenGLhelper.checkGlError("Init blit shader", true, true);
		}


		m_bLoadRequested = false;

		m_PictureWhiteTexture = new Texture();
		m_PictureWhiteTexture.Create(m_WhiteBitmap, true, true);
		m_PolaroidBackgroundTexture = new Texture();
		m_PolaroidBackgroundTexture.Create(m_PolaroidBackgroundBitmap, true, true);
		m_PictureRedTexture = new Texture();
		m_PictureRedTexture.Create(m_RedBitmap, true, true);

		m_TableTexture = new Texture();
		m_TableTexture.CreateMipmapped(m_TableBitmap, false);
		
		m_ShadowTexture = new Texture();
		m_ShadowTexture.Create(m_ShadowBitmap, true, true);
		float aspectRatio = ((float)m_RenderWidth/(float)m_RenderHeight);

		m_Camera = new Camera();
		// Landscape surfaces get an 80 degree horizontal field of view, portrait ones 50 degrees.
		if (aspectRatio > 1.0f)
		{
			m_Camera.CreatePerspectiveProjectionFOVX(80.0f, aspectRatio, m_ProjectionNear, m_ProjectionFar);
		}
		else
		{
			m_Camera.CreatePerspectiveProjectionFOVX(50.0f, aspectRatio, m_ProjectionNear, m_ProjectionFar);
		}
		m_Camera.SetRotationFromEulerAngles((float)-Math.PI/2.0f, 0, 0);
    	m_Table = BaseModel.CreateBox(m_TableSize, m_TableThickness, m_TableSize, m_TableUVscale, m_TableUVscale, null);
    	// Lowered by half its thickness, so the top surface sits at y = 0.
    	m_Table.SetPosition(new Vector3f(0,-(m_TableThickness / 2),0));
    	m_Table.GetMaterialReference().m_Texture = m_TableTexture;
    	m_Table.GetMaterialReference().m_bUseTexture = true;
    	m_Table.GetMaterialReference().m_bUseVertexColors = false;
    	m_Table.GetMaterialReference().m_bHasSpecular = false;
    	// Unlit, so the table shows its texture without shading from m_Light.
    	m_Table.GetMaterialReference().m_bLit = false;
    	m_Table.GetMaterialReference().InitShader(m_Context, 0, m_ShaderCache);
   		
    	if (m_bGlossy)
    		m_PictureShader = new Shader(R.raw.ubershader_vs, R.raw.texture_lambert_phong_ps, m_Context, m_ShaderCache);
    	else
    		m_PictureShader = new Shader(R.raw.ubershader_vs, R.raw.texture_lambert_ps, m_Context, m_ShaderCache);
		// FakeShadow exists only when shadows are enabled, and RenderScene checks the same flag
		// before every use.
		if (m_bRenderShadow)
			m_FakeShadow  = new FakeShadow(m_ShadowTexture, m_Context, m_ShaderCache);

		int[] params = new int[1];
		params[0] = 0;
		// The device's maximum texture size is passed to the playlist together with the render
		// size.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
		Log.i("Slideshow5000", String.format("(instance %d):Max texture size for this device: %d", m_MyInstance, params[0]));
		
		// Any previous physics world is stopped before a new one is created, so the new world
		// holds only the new table body.
		if (m_PhysicsManager != null)
		{
			m_PhysicsManager.StopAndCleanup();
			m_PhysicsManager = null;
		}
		m_PhysicsManager = new PhysicsManager(m_Application);
		
		m_PhysicsManager.CreatePhysicsWorld();		
		// The table is added with a third argument of 0, while thrown pictures use 0.1.
		m_TableRigidBodyHandle = m_PhysicsManager.AddRigidBodyBB_Handle(m_Table, m_Table, 0);
    	m_PlayList.SetupScreenDependentProperties(m_RenderWidth, m_RenderHeight, params[0]);
		// Entries from before the surface change are discarded: FreeOpenGLAssets released their
		// textures, and their bodies belonged to the old physics world.
		m_PictureList.clear();

		m_bOpenGLAssetsLoaded = true;
		OpenGLhelper.checkGlError("LoadAllOpenGLAssets END", true, true);

    }

    /**
     * Releases the GL handles held by pictures, the offscreen surface, the fixed textures, the
     * shaders and the shader cache, nulling each field so a second call skips it. Picture entries
     * stay in the list with null textures until LoadAllOpenGLAssets clears it. The lock is
     * reentrant, so calls from code that already holds it do not block.
     */
    private void FreeOpenGLAssets()
    {
      synchronized (this)
      {    	
    	int i;

    	for (i=0; i<m_PictureList.size(); i++)
    	{
    		m_PictureList.get(i).m_PictureTexture.ReleaseOpenGLHandle();
    		m_PictureList.get(i).m_PictureTexture = null;
    	}
		if ( m_SmallerSurface != null)
		{
			m_SmallerSurface.FreeOpenGLHandles();
			m_SmallerSurface = null;
		}

  		if (m_PictureWhiteTexture != null)
  		{
  			m_PictureWhiteTexture.ReleaseOpenGLHandle();
  			m_PictureWhiteTexture = null;
  		}
  		
  		if (m_PictureRedTexture != null)
  		{
  			m_PictureRedTexture.ReleaseOpenGLHandle();
  			m_PictureRedTexture = null;
  		}
  		if (m_PolaroidBackgroundTexture != null)
  		{
  			m_PolaroidBackgroundTexture.ReleaseOpenGLHandle();
  			m_PolaroidBackgroundTexture = null;
  		}

  		if (m_TableTexture != null)
  		{
  			m_TableTexture.ReleaseOpenGLHandle();
  			m_TableTexture = null;
  		}
  		
  		if (m_ShadowTexture != null)
  		{
  			m_ShadowTexture.ReleaseOpenGLHandle();
  			m_ShadowTexture = null;
  		}

  		if (m_PictureShader != null)
  		{
			m_PictureShader.FreeOpenGLHandles();
  			m_PictureShader = null;
  		}

  		if (m_SmallerSurfaceBlitShader != null)
  		{
			m_SmallerSurfaceBlitShader.FreeOpenGLHandles();
			m_SmallerSurfaceBlitShader = null;
  		}
  		
  		if (m_ShaderCache != null)
  		{
  			m_ShaderCache.ReleaseOpenGLResources();
  			m_ShaderCache = null;
  		}

  		for (i=0; i<m_PictureList.size();i++)
  		{
        	for (int j=0; j<m_PictureList.get(i).m_Model.GetModelListReference().length;j++)
        	{
        		if (m_PictureList.get(i).m_Model.GetModelListReference()[j].GetMaterialReference().GetShaderReference() != null)
        			m_PictureList.get(i).m_Model.GetModelListReference()[j].GetMaterialReference().GetShaderReference().FreeOpenGLHandles();
        	} 		  
  		}
  		
  		
  		m_bOpenGLAssetsLoaded = false;
  		
  		// Drains every pending GL error flag so stale errors are not reported by the next
  		// checkGlError.
  		int errCode;
  		// flush all pending GL errors
        while (true) 
        {
            errCode = GLES20.glGetError();
            if (errCode == GLES20.GL_NO_ERROR)
            {
            	  return;
            }
            Log.e("Slideshow5000", "Release OpenGL handles, flushing error: " + errCode);
        }
      }
    }

    public int getRealScreenWidth()
	{
		return m_RealScreenWidth;
	}
    
    public int getRealScreenHeight()
	{
		return m_RealScreenHeight;
	}
    
    /**
     * Builds a picture as two combined boxes: a frame, and a photo box textured with the image and
     * lifted 0.01 above it. adBorder gives a red frame, polaroid gives a fixed polaroid shape with
     * a square photo, and otherwise the frame is white and matches the image aspect. physicsModel
     * selects the 0.3 physics thickness for the polaroid shape; the other shapes use that
     * thickness either way.
     */
    protected CombinedModel CreatePictureModel(Texture image, boolean adBorder, boolean polaroid, boolean physicsModel)
    {
    	BaseModel photoframe;
    	BaseModel photo;
    	// The aspect comes from the texture's pixel size; for example, 1500x1000 gives 1.5.
    	float aspectRatio = ((float)image.m_Width)/((float)image.m_Height);

    	if (polaroid)
    	{
			if (physicsModel)
				photoframe = BaseModel.CreateBox(m_PhotoFrameSize*0.7f, m_PhotoThicknessForPhysics, m_PhotoFrameSize*0.7f*12.7f/10.4f, 1.0f, 1.0f, null);
			else
				photoframe = BaseModel.CreateBox(m_PhotoFrameSize*0.7f, m_PhotoThickness, m_PhotoFrameSize*0.7f*12.7f/10.4f, 1.0f, 1.0f, null);    			
    	}
    	else
    	{
    		// The longer image side gets the full frame size: aspect 1.5 at size 15 gives a 15 by
    		// 10 frame, and a portrait aspect of 0.75 gives 11.25 by 15.
    		if (aspectRatio > 1.0f)
    		{
    			photoframe = BaseModel.CreateBox(m_PhotoFrameSize,m_PhotoThicknessForPhysics,(m_PhotoFrameSize/aspectRatio),1.0f,1.0f,null);
    		}
    		else
    		{
    			photoframe = BaseModel.CreateBox((m_PhotoFrameSize*aspectRatio),m_PhotoThicknessForPhysics,m_PhotoFrameSize,1.0f,1.0f,null);
    		}
    	}
    	m_TmpVec0.set(0,0,0);
    	photoframe.SetPosition(m_TmpVec0);
    	photoframe.SetRotationFromEulerAngles(0.f, 0.f, 0.f);
    	if (adBorder) 
    		photoframe.GetMaterialReference().m_Texture = m_PictureRedTexture;
    	else if (polaroid)
    		photoframe.GetMaterialReference().m_Texture = m_PolaroidBackgroundTexture;
    	else
    		photoframe.GetMaterialReference().m_Texture = m_PictureWhiteTexture;

    	photoframe.GetMaterialReference().m_bUseTexture = true;
    	photoframe.GetMaterialReference().m_bUseVertexColors = false;
    	photoframe.GetMaterialReference().m_bHasSpecular = m_bGlossy;
    	photoframe.GetMaterialReference().m_bLit = true;
    	photoframe.GetMaterialReference().SetShader(m_PictureShader);

		if (polaroid)
    	{
			if (physicsModel)
				photo = BaseModel.CreateBox(m_PhotoFrameSize*0.875f*0.7f, m_PhotoThicknessForPhysics, m_PhotoFrameSize*0.875f*0.7f, 1.0f, 1.0f, null);
			else
				photo = BaseModel.CreateBox(m_PhotoFrameSize*0.875f*0.7f, m_PhotoThickness, m_PhotoFrameSize*0.875f*0.7f, 1.0f, 1.0f, null);    			
    		
			// Shifts the photo toward -z so its margin on that edge equals the side margins. At
			// size 15: half depth 6.41, minus half photo 4.59, minus side margin 0.66, gives an
			// offset of about -1.16. That leaves a 0.66 gap at the -z edge and about 2.98 at the
			// +z edge.
			m_TmpVec0.set(0,m_PhotoThickness, -(m_PhotoFrameSize*0.7f*12.7f/10.4f/2.0f - m_PhotoFrameSize*0.7f*0.875f/2.0f - (m_PhotoFrameSize*0.7f-m_PhotoFrameSize*0.875f*0.7f)/2.0f));
    	}
    	else
    	{
    		if (aspectRatio > 1.0f)
    		{
    			// The photo is 0.5 smaller than the frame on each axis, leaving a 0.25 border:
    			// 14.5 by 9.5 inside a 15 by 10 frame.
    			photo = BaseModel.CreateBox(m_PhotoFrameSize-m_FrameWidth,m_PhotoThicknessForPhysics,(m_PhotoFrameSize/aspectRatio)-m_FrameWidth,1.0f,1.0f,null);
    		}
    		else
    		{
    			photo = BaseModel.CreateBox((m_PhotoFrameSize*aspectRatio)-m_FrameWidth,m_PhotoThicknessForPhysics,m_PhotoFrameSize-m_FrameWidth,1.0f,1.0f,null);
    		}

    		m_TmpVec0.set(0,m_PhotoThickness,0);
    	}
    	photo.SetPosition(m_TmpVec0);
    	photo.SetRotationFromEulerAngles(0.f, 0.f, 0.f);

    	photo.GetMaterialReference().m_Texture = image;
    	photo.GetMaterialReference().m_bUseTexture = true;
    	photo.GetMaterialReference().m_bUseVertexColors = false;    	
    	photo.GetMaterialReference().m_bLit = true;
    	photo.GetMaterialReference().m_bHasSpecular = m_bGlossy;
    	photo.GetMaterialReference().SetShader(m_PictureShader);
    	
    	BaseModel modellist[] = { photoframe, photo };
    	CombinedModel model = new CombinedModel(modellist);
    	return model;
    }
    /**
     * Draws one frame. It applies any pending restore, steps physics and copies transforms, sets
     * and clears the render target, moves the camera, and requests or throws pictures. It then
     * draws the pictures, table, shadow and newest picture, blits the offscreen surface if used,
     * and retires at most one old picture. Any RuntimeException is logged and the rest of the
     * frame abandoned.
     */
    private void RenderScene(double elapsed) 
    {
    	try
		{
    		synchronized (this)
    		{
			if (m_PendingRestoreBundle != null)
			{
				// Applied here so the playlist position and camera angle change on the render
				// thread, between frames.
				ReallyRestoreSavedInstanceState(m_PendingRestoreBundle);
				m_PendingRestoreBundle = null;
			}
			

			OpenGLhelper.checkGlError("Startframe", true, true);

			// Physics is stepped before new pictures are added, so a picture thrown this frame is
			// first simulated on the next frame.
			m_PhysicsManager.UpdateSimulation(elapsed);
			UpdatePictureTransforms();

			if (m_bRenderToSmallerSurface)
			{
				m_SmallerSurface.StartRenderingToMe();
				OpenGLhelper.checkGlError("After setting smallersurface as target", true, true);
			}

			OpenGLhelper.checkGlError("Before setting Viewport", true, true);
			GLES20.glViewport(0, 0, m_RenderWidth, m_RenderHeight);

			// glGetError clears the flag it returns. On out-of-memory the frame stops here, so no
			// picture is thrown or removed in this frame.
			if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY)
			{
				Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: glViewport ran out of memory, skipping rest of rendering", m_MyInstance));  
				return;
			}
			OpenGLhelper.checkGlError("After setting Viewport 2", true, true);

			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			OpenGLhelper.checkGlError("After setting ClearColor", true, true);

			GLES20.glDepthMask(true); // needs to be set true before we clear, or the depth buffer will not be written!
			OpenGLhelper.checkGlError("After setting Depth Mask", true, true);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY)
			{
				Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: glClear ran out of memory, skipping rest of rendering", m_MyInstance));  
				return;
			}
			OpenGLhelper.checkGlError("After clearing viewport", true, true);

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			OpenGLhelper.checkGlError("After enabling culling", true, true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			OpenGLhelper.checkGlError("After enabling depth test", true, true);

			
			MoveCamera(elapsed);
			
			// First thing to check, would we like to throw a new picture?
			CheckRequestPictureLoad(elapsed);
			CheckPictureLoaded(elapsed);
			OpenGLhelper.checkGlError("After potentially adding more pictures", true, true);

			// Pictures are drawn newest first. With shadows on, the newest is held back so it can
			// be drawn after the table and its shadow.
			if (!m_bRenderShadow)
				RenderAllPicturesReverseOrder();
			else
				RenderAllPicturesExceptLastReverseOrder();
			OpenGLhelper.checkGlError("After rendering pictures", true, true);

			// Draw the table
			// Disable writing to depth buffer, so the faked shadow will be drawn over the table
			GLES20.glDepthMask(false);
			
			m_Table.Render(m_Camera, m_Light, null);
			OpenGLhelper.checkGlError("After rendering table", true, true);
			// After rendering the table (that doesn't modify depth buffer), reenable writing for the very last picture
			GLES20.glDepthMask(true);

			if (m_bRenderShadow && m_PictureList.size() > 0)
			{

				// Calculate and draw a shadow for the very last picture
				m_FakeShadow.CalculateFakeShadowVertices(m_Light.m_Position, m_PictureList.get(m_PictureList.size()-1).m_Model, m_PictureList.get(m_PictureList.size()-1).m_Model, 0.0001f);
				m_FakeShadow.RenderFakeShadow(m_Camera, m_Light);
				OpenGLhelper.checkGlError("After rendering shadow", true, true);

				// Render the very last picture (that was not rendered above)
				// Now depth writing is enabled so it should be fine
				RenderLastPicture();
				OpenGLhelper.checkGlError("After rendering last picture", true, true);
			}

			if (m_bRenderToSmallerSurface)
			{
				m_SmallerSurface.StopRenderingToMe();
				OpenGLhelper.checkGlError("After stopping rendering to surface", true, true);
				RenderSmallerSurface();	            
				OpenGLhelper.checkGlError("After rendering surface", true, true);
			}

			GLES20.glDepthMask(true);
			// Runs after drawing, so visibility is tested against the camera position used for
			// this frame.
			RemoveOldPictures(elapsed);
			OpenGLhelper.checkGlError("Endframe", true, true);

    		}
		}
    	catch (RuntimeException e)
		{
			Log.d("Slideshow5000", String.format("(instance %d):VisualiserViewOGLRenderer: runtime exception during RenderScene (%s)", m_MyInstance,e.getMessage()));
		}
    }
    
    /**
     * Advances the orbit angle by speed times seconds and wraps it with the remainder of 2π. At
     * 0.02 rad/s and a 33 ms frame, the step is about 0.00066 radians.
     */
    protected void MoveCamera(double elapsed) 
    {
      m_CameraAngle += m_CameraSpeedMult * elapsed;
      m_CameraAngle = (float) (m_CameraAngle % (Math.PI*2.0f));
      CalcCameraPosition(m_CameraAngle, m_tmpPos);
      m_Camera.SetPosition(m_tmpPos);
    }
    /**
     * Gives a point on a circle of radius 120 around the table centre at height 15: angle 0 gives
     * (0, 15, 120), and π/2 gives (120, 15, 0).
     */
    protected void CalcCameraPosition(double angle, Vector3f position) 
    {
    	position.x = m_CameraMovementRadius * (float) Math.sin(angle);
    	position.y = m_CameraHeight;
    	position.z = m_CameraMovementRadius * (float) Math.cos(angle);
    }

    /**
     * Only one load is outstanding at a time. Once more than the interval has passed, it asks the
     * playlist for the next image. m_bLoadRequested is set even when no file name comes back, so
     * CheckPictureLoaded handles the outcome either way.
     */
    protected void CheckRequestPictureLoad(double elapsed)
    {
    	if (!m_bLoadRequested)
    	{
    		m_TimeSinceLastThrownPicture += (float) elapsed;
    		if (m_TimeSinceLastThrownPicture>m_PictureSpawnInterval)
    		{
        		m_TimeSinceLastThrownPicture = 0;
        		String filenameref = m_PlayList.RequestBackgroundLoadNextImage(m_Context);
        		if (filenameref != null)
        		{
        			// Copied for the error toast, and for m_CurrentShowingFile when the picture is
        			// thrown.
        			m_LastRequestedFileToLoad = new String(filenameref);
        		}
        		m_bLoadRequested = true;
        		Log.i("Slideshow5000", String.format("(instance %d):CheckRequestPictureLoad: enough time has elapsed, requesting load start", m_MyInstance));
    		}
    	}
    }
    
    /**
     * Polls the playlist. When the requested image is ready, it clears the pending flag, then
     * either retries at once on a null image or builds, places and throws the picture.
     */
    protected void CheckPictureLoaded(double elapsed)
    {
    	if (m_bLoadRequested)
    	{
    		if (m_PlayList.isImageLoaded())
    		{
    			
    			Log.i("Slideshow5000", String.format("(instance %d):CheckPictureLoaded: loadrequested is true and playlist has loaded the image, so throwing new picture", m_MyInstance));
        		
    			m_bLoadRequested = false;
    			m_TimeSinceLastThrownPicture = 0;
    			Texture image = m_PlayList.GetNextLoadedImage();

    			if (image == null)
    			{
    				Log.i("Slideshow5000", String.format("(instance %d):CheckPictureLoaded: image was null, setting time to elapsed so we will load next", m_MyInstance));
    				// Setting the timer to the interval makes the next frame's check exceed it, so
    				// another image is requested straight away.
    				m_TimeSinceLastThrownPicture = (float) m_PictureSpawnInterval;
    				if (m_MainActivity!= null)
    					m_MainActivity.RequestToast(String.format("Unable to load image '%s'", m_LastRequestedFileToLoad));
    			}
    			else
    			{
    				PictureListEntry entry = new PictureListEntry();

    				entry.m_TimeShown = 0;

		    		// Throw origin example: with the camera at angle 0, campos is (0, 0, 120) and
		    		// the predicted point at angle 0.1 is about (11.98, 0, 119.40). Their
		    		// normalised difference is about (0.9988, 0, -0.05). Scaled by 10 and
		    		// subtracted, it puts the start at about (-9.99, 10, 120.50), behind the
		    		// camera. The same direction at length 1 becomes the impulse.
		    		m_Camera.GetPosition(campos);
		    		campos.y = 0.f;
		    		
		    		// throw from behind the camera towards where the camera will be shortly
		    		CalcCameraPosition(m_CameraAngle + m_AnglePredictionAdd, targetPoint);
		    		targetPoint.y = 0.f;
		    		targetPoint.sub(campos);
		    		targetPoint.normalize();
		    		targetPoint.scale(m_ThrowOriginCameraPosMultiplier);
		    		campos.sub(targetPoint);
		    		campos.y = m_PictureThrowY;
		    		targetPoint.normalize();
		    		targetPoint.scale(m_ThrowForce);

		    		m_CurrentShowingFile = new String(m_LastRequestedFileToLoad);
		    		CombinedModel model;
		    		
		    		// Special entries get the red-bordered, non-polaroid look, while the physics
		    		// model below always follows m_bPolaroids.
		    		if (isBuyProShowing() || isVisualisatorShowing())
		    			model = CreatePictureModel(image, true, false, false);
		    		else
		    			model = CreatePictureModel(image, false, m_bPolaroids, false);
		    		
		    		model.SetPosition(campos);
		    		model.SetRotationFromEulerAngles(0.f, 0.f, 0.f);
		    		// The separate physics model starts at the same pose and is the only one added
		    		// to the physics world; UpdatePictureTransforms copies its motion to the
		    		// visible model.
		    		CombinedModel physicsmodel = CreatePictureModel(image, false, m_bPolaroids, true);
		    		model.GetPosition(tmpVector);
		    		model.GetOrientation(tmpMatrix);
		    		physicsmodel.SetPosition(tmpVector);
		    		physicsmodel.SetRotationMatrix(tmpMatrix);
		    		int bodyhandle = m_PhysicsManager.AddRigidBodyBB_Handle(physicsmodel, physicsmodel, 0.1f);

		    			entry.m_BodyHandle    = bodyhandle;
		    			entry.m_PhysicsModel  = physicsmodel;
		    			entry.m_Model	      = model;
		    			entry.m_PictureTexture= image;
		    			// Appended last, so it becomes the picture drawn with the shadow.
		    			m_PictureList.add(entry);
		    		m_PhysicsManager.applyCentralImpulse(bodyhandle,targetPoint);
		    		float torqueX = m_Random.nextFloat()*m_RandomTorqueXZmult - 0.5f;
		    		float torqueY = m_Random.nextFloat()*m_RandomTorqueYmult - 0.75f;
		    		float torqueZ = m_Random.nextFloat()*m_RandomTorqueXZmult - 0.5f;
		    		m_TmpVec0.set(torqueX,torqueY,torqueZ);
		    		m_PhysicsManager.applyTorqueImpulse(bodyhandle,m_TmpVec0);
		    		Log.d("Slideshow5000", String.format("(instance %d):Throwing picture '%s'", m_MyInstance, m_CurrentShowingFile));
    			}
    		}
    	}
    }
    
    protected void RenderAllPicturesReverseOrder()
    {
    	for (int i=m_PictureList.size()-1; i>=0; i--)
    	{
    		m_PictureList.get(i).m_Model.Render(m_Camera, m_Light, null);
    	}    	
    }
    /**
     * Starts at size - 2, so an empty or one-entry list draws nothing here.
     */
    protected void RenderAllPicturesExceptLastReverseOrder()
    {
    	for (int i=m_PictureList.size()-2; i>=0; i--)
    	{
    		m_PictureList.get(i).m_Model.Render(m_Camera, m_Light, null);
    	}    	
    }
    protected void RenderLastPicture()
    {
    	if (m_PictureList.size() > 0)
    	{
    		m_PictureList.get(m_PictureList.size()-1).m_Model.Render(m_Camera, m_Light, null);
    	}
    }
    
    /**
     * Ages pictures by elapsed and removes at most one per frame: the first one older than 4 s
     * that the camera cannot see. The loop stops after a removal, so entries after it are not aged
     * in that frame, and the index shift from removal never skips an entry.
     */
    protected void RemoveOldPictures(double elapsed)
    {
    	for (int i=0; i<m_PictureList.size(); i++)
    	{
    		m_PictureList.get(i).m_TimeShown += elapsed;

    		if (m_PictureList.get(i).m_TimeShown > m_minPictureLifeTime && !m_PictureList.get(i).m_Model.isVisible(m_Camera))
    		{
    			// Don't check for old pictures that were not shown more than x seconds ago because they
    			// have not "fallen to the table" yet!
    			Log.d("Slideshow5000", String.format("Removing old picture"));
    			RemovePicture(i);
    			break;
    		}
    	}
    }
    /**
     * Removes the rigid body and releases the texture before dropping the entry; later entries
     * shift down one index.
     */
    protected void RemovePicture(int i)
    {
    	PictureListEntry e = m_PictureList.get(i);
    	m_PhysicsManager.RemoveRigidBody_Handle(e.m_BodyHandle);
		e.m_BodyHandle = 0;    			
		e.m_Model = null;
		e.m_PhysicsModel = null;
		e.m_PictureTexture.ReleaseOpenGLHandle();
		m_PictureList.remove(i);    			    		
    }
    
    /**
     * Draws the offscreen image over the whole screen and must run after StopRenderingToMe. It
     * sets the viewport back to the real size, turns off depth test, depth writes and culling,
     * binds the framebuffer to texture unit 0 for the blit shader's texture1 sampler, and feeds
     * the quad from client memory.
     */
    protected void RenderSmallerSurface()
    {
		GLES20.glViewport(0, 0, m_RealScreenWidth, m_RealScreenHeight);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		int _program = m_SmallerSurfaceBlitShader.get_program();
		
        GLES20.glUseProgram(_program);
        OpenGLhelper.checkGlError("useProgram", true, true);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        m_SmallerSurface.BindAsTexture();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "texture1"), 0);
        OpenGLhelper.checkGlError("glUniform1i", true, true);

        // Both attributes read the same interleaved buffer with a 20-byte stride; moving the
        // position from 0 to 3 floats selects xyz and then uv.
        _qvb.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "aPosition"), 3, GLES20.GL_FLOAT, false,TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
		GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "aPosition"));
        OpenGLhelper.checkGlError("vertex array", true, true);
        _qvb.position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
		GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "textureCoord"), 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
		GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "textureCoord"));
        OpenGLhelper.checkGlError("texture coords array", true, true);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, _quadi.length, GLES20.GL_UNSIGNED_SHORT, _qib);
        OpenGLhelper.checkGlError("drawElements", true, true);
    }

    /**
     * Writes each body's simulated transform into its physics model, then copies position and
     * orientation to the visible model, which is never in the physics world itself.
     */
    protected void UpdatePictureTransforms()
    {
    	for (int i=0; i<m_PictureList.size(); i++)
    	{
    		PictureListEntry entry = m_PictureList.get(i);
    		m_PhysicsManager.GetUpdatedRigidBodyTransform_Handle(entry.m_BodyHandle, entry.m_PhysicsModel.GetObjectToWorldTransformReference());
    		entry.m_PhysicsModel.GetPosition(tmpVector);
    		entry.m_Model.SetPosition(tmpVector);
    		entry.m_PhysicsModel.GetOrientation(tmpMatrix);
    		entry.m_Model.SetRotationMatrix(tmpMatrix);
    	}
    	
    }
    
	/**
	 * Stops the physics world and the preloader thread and nulls both; a later onSurfaceChanged
	 * creates them again.
	 */
	public void CloseAllNonOpenglAssets()
	{  
	   synchronized (this)
	   {
			if (m_PhysicsManager != null)
			{
				m_PhysicsManager.StopAndCleanup();
				m_PhysicsManager = null;
			}
	
			if (m_PlayList != null)
			{
				m_PlayList.StopPreloaderThread();
				m_PlayList = null;
			}
	   }
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		synchronized (this)
		{
			if (m_PendingRestoreBundle != null)
			{
				// a restore that has not been applied yet is passed on as the saved state
				if (savedInstanceState != null)
					savedInstanceState.putAll(m_PendingRestoreBundle);
			}
			else
			{
				// Saves the camera angle and current file index only when a playlist exists.
				if (m_PlayList != null)
				{
					savedInstanceState.putFloat("m_CameraAngle", m_CameraAngle);
					savedInstanceState.putInt("currentFileIndex", m_PlayList.getCurrentFileId());
				}
			}

		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		synchronized (this)
		{
			m_PendingRestoreBundle = savedInstanceState;  // applied later on the render thread, in RenderScene
		}
	}

	/**
	 * Runs only from RenderScene; a missing key falls back to angle 0 and file index 0.
	 */
	protected void ReallyRestoreSavedInstanceState(Bundle savedInstanceState)
	{
		m_CameraAngle = savedInstanceState.getFloat("m_CameraAngle", 0.0f);
		m_PlayList.setCurrentFileId(savedInstanceState.getInt("currentFileIndex",0));
	}

	/**
	 * Rebuilds the playlist from the application's current list and restarts preloading. A pending
	 * restore is dropped, so its file index is not applied to the new playlist. Pictures already
	 * thrown stay on the table.
	 */
	public void RefreshPlayList()
	{
		synchronized (this)
		{
			m_PendingRestoreBundle = null;

			if (m_PlayList != null)
				m_PlayList.StopPreloaderThread();
			m_PlayList = PicturePlaylist.CreateFromCategorisedPlayList(m_Context, ((Slideshow5000Application)m_Application).m_PlayList, m_b16BitsPictures,m_bShuffle,this.m_bPolaroids, ((Slideshow5000Application)m_Application));
			m_PlayList.StartPreloaderThread();
		}
	}


	/**
	 * Matches the file name of the picture being thrown or last thrown. When it or "buypro"
	 * matches, CheckPictureLoaded gives that picture a red border.
	 */
	public boolean isVisualisatorShowing() 
	{
		synchronized (this)
		{
	        return (m_CurrentShowingFile != null && m_CurrentShowingFile.equals("visualisator"));
		}
    }
	public boolean isBuyProShowing() 
	{
		synchronized (this)
		{
			return (m_CurrentShowingFile != null && m_CurrentShowingFile.equals("buypro"));
		}
    }
}
