/*
 * Turns a list of image paths into OpenGL textures for a slideshow, decoding them on a
 * low-priority background thread. The caller asks RequestBackgroundLoadNextImage for the next
 * entry. That call advances a cursor through the list, inserts built-in ad pictures in the free
 * build, reshuffles on wrap and pushes the name onto a queue. run takes names off that queue, then
 * decodes, downsamples, pads and optionally applies a polaroid look, and pushes one result onto a
 * second queue. GetNextLoadedImage pops results on the caller's thread and uploads them as
 * textures. SetupScreenDependentProperties must be called before loading, because the downsample
 * limit comes from its values.
 */
package nils.slideshow5000;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import nils.engine5000.MathHelper;
import nils.engine5000.OpenGLhelper;
import nils.engine5000.Texture;

public class PicturePlaylist extends Thread
{
	static final boolean debugLog = false;
	
	// this handles things like
	// - loading and processing images
	// - playback, shuffle, etc
	
	class BitmapLoadResult
	{
		/**
		 * Set to false on every failure path, with m_Bitmap left null; GetNextLoadedImage then
		 * returns null for that entry.
		 */
		public boolean m_bLoadedOK = true;
		public Bitmap  m_Bitmap    = null;
	}

	protected ArrayList<String> 	        m_FileList      	       = new ArrayList<String>();
	/**
	 * Index into m_FileList of the next entry to request, not of the picture on screen; it wraps
	 * to 0 after the last entry.
	 */
	protected int 						    m_NextImageToLoad   	   = 0;

	/**
	 * Besides file paths this can hold an empty string, which run decodes from the nopics
	 * resource, and the names buypro and visualisator, which are decoded from raw resources.
	 */
	protected LinkedBlockingQueue<String>   m_QueuedFiles        	    = new LinkedBlockingQueue<String>();
	/**
	 * Filled by run and drained by GetNextLoadedImage; each name taken from m_QueuedFiles yields
	 * exactly one entry here, success or failure, so results follow requests in order.
	 */
	protected LinkedBlockingQueue<BitmapLoadResult> m_BackgroundLoadedBitmaps  = new LinkedBlockingQueue<BitmapLoadResult>();

	/**
	 * Set by SetupScreenDependentProperties; until then all three are 0.
	 */
	protected int	                        m_ScreenWidth   = 0;
	protected int 	 	                    m_ScreenHeight  = 0;
	protected int   	 	                m_MaxTextureSize = 0;
	
	protected boolean	 	                m_16bitTextures = false;
	protected boolean   	                m_bPolaroids    = false;
	
	protected boolean						m_bShuffle 		= false;
	
	/**
	 * True right after an ad was handed out, so the next request returns the file whose index
	 * triggered the ad instead of another ad.
	 */
	protected boolean						m_bAdInserted = false;
	protected int							m_NumImagesBetweenAds = 5;
	/**
	 * Flips between 0 and 1 to alternate the two ad pictures.
	 */
	protected int							m_AdNumber = 0;
	
	protected Context			            m_Context = null;
	
	protected Slideshow5000Application      m_Application = null;
	
	protected Random                        m_Random  = new Random();
	
	public PicturePlaylist(Context context, ArrayList<String> aFileList, boolean a16BitTextures, boolean aShuffle, boolean aPolaroids, Slideshow5000Application application)
	{
		m_Application   = application;
		
		m_bShuffle      = aShuffle;
		m_bPolaroids    = aPolaroids;
		m_FileList 		= aFileList;
		m_NextImageToLoad 	= 0;
		
		m_16bitTextures = a16BitTextures;
		m_Context		= context;
		
		// Full shuffle on creation; later reshuffles on wrap keep element 0 in place.
		if (m_bShuffle)
			Shuffle(false);
	}
	
	public void SetupScreenDependentProperties(int screenWidth, int screenHeight, int maxTextureSize)
	{
		m_ScreenWidth 		= screenWidth;
		m_ScreenHeight 		= screenHeight;
		m_MaxTextureSize	= maxTextureSize;
	}

	/**
	 * Collects the DATA path of every image in the external MediaStore, ordered by _ID, and builds
	 * a playlist thread that is not yet started; an empty store gives an empty list, which then
	 * serves the nopics picture.
	 */
	static PicturePlaylist CreateFromAllPossibleImages(Context context, boolean a16BitTextures, boolean aShuffle, boolean aPolaroids, Slideshow5000Application application)
	{
		ArrayList<String> aFileList = new ArrayList<String>();
		
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		  proj, null, null, MediaStore.Images.Media._ID);
		
		int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
		int intSelectedImageCount = imagecursor.getCount();
		
		for (int j = 0; j < intSelectedImageCount; j++) 
		{
		    imagecursor.moveToPosition(j);
		    imagecursor.getInt(image_column_index);
		 
		    int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
		    String filepath = imagecursor.getString(dataColumnIndex);

		    aFileList.add(filepath);
		}
		imagecursor.close();
		
		PicturePlaylist result = new PicturePlaylist(context, aFileList, a16BitTextures, aShuffle, aPolaroids, application);
		
		return result;
	}

	public void StartPreloaderThread()
	{
		// Thread.start throws IllegalThreadStateException on a second call, so one playlist object
		// can be started only once.
		this.start();
	}
	public void StopPreloaderThread()
	{
		// The interrupt only breaks the blocking take in run; a decode already under way finishes
		// first, then the next take throws and run returns.
		interrupt();

        try
        {
            this.join(); // blocking wait on background thread
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Cleared only after join, so nothing the loader was still adding survives the stop.
        m_QueuedFiles.clear();
        m_BackgroundLoadedBitmaps.clear();
	}

	// this actually queues load requests ;-)
	public String RequestBackgroundLoadNextImage(Context context)
	{
		String theFile;
		
		// With no files, every call queues an empty name and returns "", so the slideshow still
		// gets the nopics picture.
		if (m_FileList.size() == 0)
		{
			theFile = new String("");// a pseudo-file
			m_QueuedFiles.add(new String(""));
		}
		else
		{
			if( m_Application.IsFreeVersion() ) // check if actually free version
			{
				// With 5 images between ads, requests return files 0 to 3, then an ad while the
				// index sits at 4 (4 % 5 == 4), then file 4 because the flag is now set, then
				// files 5 to 8 and an ad at index 9. A list of four or fewer files wraps before
				// reaching index 4, so it never shows an ad.
				if (m_NextImageToLoad % m_NumImagesBetweenAds == (m_NumImagesBetweenAds-1) && ( m_bAdInserted == false ) )
				{
					// insert an ad, alternating between the two ad images
					if(m_AdNumber == 0)
						theFile = new String("buypro");
					else
						theFile = new String("visualisator");
					
					m_bAdInserted = true;
					
					m_AdNumber++;
					m_AdNumber = m_AdNumber % 2;
				}
				else
				{
					m_bAdInserted = false;
					
					theFile = m_FileList.get(m_NextImageToLoad);
					m_NextImageToLoad++;
					// The reshuffle on wrap keeps element 0, which is the next one to be
					// requested.
					if (m_NextImageToLoad >= m_FileList.size())
					{
						m_NextImageToLoad = 0;
						if (m_bShuffle)
							Shuffle(true);
					}
				}
			}
			else
			{
				theFile = m_FileList.get(m_NextImageToLoad);
				m_NextImageToLoad++;
				if (m_NextImageToLoad >= m_FileList.size())
				{
					m_NextImageToLoad = 0;
					if (m_bShuffle)
						Shuffle(true);
				}
			}
			
			// LinkedBlockingQueue is unbounded, so add never blocks and requests can run ahead of
			// the loader.
			m_QueuedFiles.add(theFile);
		}
		

		return theFile;
	}
	
	public boolean isImageLoaded()
	{
		// True when at least one result, possibly a failed one, is waiting.
		return m_BackgroundLoadedBitmaps.size() > 0;
	}

	public Texture GetNextLoadedImage()
	{
		Texture theTexture = null;

		// Returns null both when nothing is ready and when the popped result failed; a failed
		// result is consumed either way.
		if(m_BackgroundLoadedBitmaps.size() > 0)
		{
			BitmapLoadResult bitmapLoadResult = m_BackgroundLoadedBitmaps.poll();

			Bitmap bitmap = bitmapLoadResult.m_Bitmap;

			if(bitmap != null)
			{
				OpenGLhelper.checkGlError("Before texture creation", true, true);
				// create a new gl texture, get its handle
				theTexture = new Texture();
				// The upload happens here on the calling thread, not on the loader; the bitmap is
				// recycled right after Create returns.
				theTexture.Create(bitmap, true, true);


				OpenGLhelper.checkGlError("After creating texture", true, true);

				bitmap.recycle();
				
				System.gc();
			}
		}

		return theTexture;
	}

	public int GetNumImages()
	{
		return m_FileList.size();
	}

	protected boolean isPowerOfTwo ( int x )
	{
		// Isolates the lowest set bit in two's complement: 12 & -12 = 4, which differs from 12,
		// while 8 & -8 = 8. Zero also passes.
		return ( x & -x ) == x;
	}

	/**
	 * Copies pixel by pixel into a new bitmap, so the result has the ARGB_4444 or ARGB_8888 config
	 * whatever the source was; one getPixel and setPixel per pixel makes this slow on large
	 * images.
	 */
	protected Bitmap ConvertToRGBA( Bitmap aBitmap )
	{
		// force conversion into a bitmap with a known config
		Bitmap outBitmap;
		if(m_16bitTextures)
			outBitmap = Bitmap.createBitmap( aBitmap.getWidth(), aBitmap.getHeight(), Bitmap.Config.ARGB_4444);
		else
			outBitmap = Bitmap.createBitmap( aBitmap.getWidth(), aBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// copy pixel by pixel
		int aDot;
		for (int aY = 0; aY < aBitmap.getHeight(); aY++)
			for (int aX = 0; aX < aBitmap.getWidth(); aX++)
			{
				aDot = aBitmap.getPixel(aX, aY);
				outBitmap.setPixel(aX, aY, aDot);
			}

		return outBitmap;
	}

	@Override
	public void run()
	{
		// Lowest priority, so decoding yields to the other threads of the app.
		this.setPriority(Thread.MIN_PRIORITY);
		
		try
		{
			while(true)
			{
				try
				{
					// Blocks until a name arrives; it throws InterruptedException after
					// StopPreloaderThread interrupts, which ends the loop through the outer catch.
					String loadThisFile = m_QueuedFiles.take();
					
					// Uses the same monitor as onSaveInstanceState and onRestoreInstanceState, so
					// those wait while an image is being processed.
					synchronized(this)
					{
						boolean usePseudoPicture = false;
						if(loadThisFile.length() == 0)
							usePseudoPicture = true;
						
						// built-in pictures never get the polaroid effect
						boolean overridePolaroid = usePseudoPicture || loadThisFile.equals("buypro") || loadThisFile.equals("visualisator");
					
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// Equal densities turn off density scaling, so outWidth and outHeight
						// match the stored pixel size for files and resources alike.
						opt.inDensity = 300;
						opt.inScreenDensity = 300;
						opt.inTargetDensity = 300;
						// With inJustDecodeBounds set, the first decode returns no bitmap and only
						// fills outWidth and outHeight.
						opt.inJustDecodeBounds = true;
							
						// shareable and purgeable
						opt.inInputShareable = true;
						opt.inPurgeable = true;
					
						if(m_16bitTextures)
						{
							opt.inPreferredConfig = Bitmap.Config.RGB_565;
							// apply dithering!
							opt.inDither = true;
						}
						else
							opt.inPreferredConfig = Bitmap.Config.ARGB_8888; // 32 bit
						
						// first pass: only read the image dimensions
						if(usePseudoPicture)
							BitmapFactory.decodeResource(m_Context.getResources(), R.raw.nopics, opt);
						else
						if(loadThisFile.equals("buypro"))
							BitmapFactory.decodeResource(m_Context.getResources(), R.raw.buypro, opt);
						else
						if(loadThisFile.equals("visualisator"))
							BitmapFactory.decodeResource(m_Context.getResources(), R.raw.visualisator_ad, opt);
						else
							BitmapFactory.decodeFile(loadThisFile, opt);
						
						// re-use for resize ;-)
						int actualWidth  = opt.outWidth;
						int actualHeight = opt.outHeight;
						
						// Longest side allowed: the screen's longer side, capped by the GL texture
						// limit; a 1920x1080 screen with a 4096 limit gives 1920.
						int maxThumbSize = Math.min(m_MaxTextureSize, Math.max(m_ScreenWidth, m_ScreenHeight));
						
						// reset options
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = 1;
						
						// re-sample if necessary
						// note, this actually re-samples the image into a new bitmap
						if( (actualWidth >= actualHeight) &&
							(actualWidth > maxThumbSize) )
						{
							// Integer part of the ratio plus one, raised to a power of two: a
							// width of 4000 against 1920 gives 2.08 + 1, so 3, then 4, for a
							// decoded width of about 1000.
							opt.inSampleSize = (int)( ((float)actualWidth / (float)maxThumbSize) + 1 );
							while(!isPowerOfTwo(opt.inSampleSize))
								opt.inSampleSize++;
						}
						else
						if( (actualHeight > actualWidth) &&
							(actualHeight > maxThumbSize) )
						{
							opt.inSampleSize = (int)( ((float)actualHeight / (float)maxThumbSize) + 1 );
							while(!isPowerOfTwo(opt.inSampleSize))
								opt.inSampleSize++;
						}						
							
						// do actual loading
						Bitmap bmp;
						if(usePseudoPicture)
							bmp = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.nopics, opt);
						else
						if(loadThisFile.equals("buypro"))
							bmp = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.buypro, opt);
						else
						if(loadThisFile.equals("visualisator"))
							bmp = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.visualisator_ad, opt);
						else
							bmp = BitmapFactory.decodeFile(loadThisFile, opt);

						// A decode failure, such as an unreadable or missing file, still produces
						// a failed result, so the consumer's results stay in step with its
						// requests.
						if (bmp == null)
						{
							Log.e("Slideshow5000","Error loading image! (decodeFile returned null)");
							BitmapLoadResult blr = new BitmapLoadResult();
							
							blr.m_bLoadedOK = false;
							blr.m_Bitmap 	= null;
							
							m_BackgroundLoadedBitmaps.add(blr);
						}
						else
						{
							if(bmp.getWidth()>0 && bmp.getHeight()>0)
							{
								
								GLUtils.getInternalFormat(bmp);
								try
								{
									// throws for bitmap configs OpenGL can't take directly
									GLUtils.getType(bmp);
								}
								catch (IllegalArgumentException ex)
								{
									Log.e("Slideshow5000",String.format("IllegalArgumentException when determining image OpenGL type: %s",
										ex.getMessage()));
										
										
									// Force pixel re-interpretation.
									Bitmap improvedbmp = ConvertToRGBA( bmp );
									// release old bitmap
									bmp.recycle();
									System.gc();
									bmp = improvedbmp;
								}
											
								// pad odd dimensions up to even ones
								if(  (bmp.getWidth()%2)==1 ||
									 (bmp.getHeight()%2)==1)
								{
									int tex_width  = bmp.getWidth()  + (bmp.getWidth()%2);
									int tex_height = bmp.getHeight() + (bmp.getHeight()%2);
									Bitmap expandedImage = Bitmap.createScaledBitmap(bmp, tex_width, tex_height, true);
									// release old bitmap
									bmp.recycle();
									System.gc();
									bmp = expandedImage;
								}
								
								// MakePolaroid returns a new square bitmap and recycles the one
								// passed in.
								if(m_bPolaroids && overridePolaroid == false)
									bmp = MakePolaroid(bmp);
										
								BitmapLoadResult blr = new BitmapLoadResult();
								blr.m_bLoadedOK = true;
								blr.m_Bitmap 	= bmp;
										
								m_BackgroundLoadedBitmaps.add(blr);
							}
							else
							{
								Log.e("Slideshow5000",String.format("Loaded image, has invalid dimensions! (%d,%d)",bmp.getWidth(),bmp.getHeight()));
								BitmapLoadResult blr = new BitmapLoadResult();
										
								blr.m_bLoadedOK = false;
								blr.m_Bitmap 	= null;
										
								m_BackgroundLoadedBitmaps.add(blr);
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// Rethrown so the outer catch ends the thread; otherwise the generic Exception
					// catch below would swallow it and keep looping.
					throw e; // re-throw
				}
				catch (OutOfMemoryError e)
				{
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// the failed result keeps requests and results paired.
					Log.e("Slideshow5000",String.format("OutOfMemoryError when loading image: %s",
						e.getMessage()));
						
					BitmapLoadResult blr = new BitmapLoadResult();
										
					blr.m_bLoadedOK = false;
					blr.m_Bitmap 	= null;
										
					m_BackgroundLoadedBitmaps.add(blr);
					
					System.gc();
				}
				catch (Exception e)
				{
					Log.e("Slideshow5000",String.format("Unhandled exception when loading image: %s",
						e.getMessage()));
						
					BitmapLoadResult blr = new BitmapLoadResult();
										
					blr.m_bLoadedOK = false;
					blr.m_Bitmap 	= null;
										
					m_BackgroundLoadedBitmaps.add(blr);
				}
			}
		}
		catch (InterruptedException e)
		{
			// thread was interrupted, stop loading
			return;
		}
	}

	public void onSaveInstanceState(Bundle savedState)
	{
		synchronized(this)
		{
			// Only the list and the cursor are saved; queued and decoded pictures are not, and
			// must be requested again after a restore.
			savedState.putStringArrayList("m_FileList", m_FileList);
			savedState.putInt("m_NextImageToLoad", m_NextImageToLoad);
			Log.i("Slideshow5000",String.format("PicturePlaylist: SAVING m_NextImageToLoad: %d",m_NextImageToLoad))	;
		}
		
		
	}
	public void onRestoreInstanceState(Bundle savedState)
	{
		synchronized(this)
		{
			// Both queues are emptied so results queued for the old position don't follow the
			// restored one.
			m_QueuedFiles.clear();
			m_BackgroundLoadedBitmaps.clear();
			
			m_FileList 			= savedState.getStringArrayList("m_FileList");
			// Falls back to 0 when the key is missing.
			m_NextImageToLoad 	= savedState.getInt("m_NextImageToLoad", 0);
			Log.i("Slideshow5000",String.format("PicturePlaylist: RESTORING m_NextImageToLoad: %d",m_NextImageToLoad))	;
		}
	}
	
	/**
	 * Flattens the categorized list through ExtractIntoFileList and builds a playlist thread that
	 * is not yet started.
	 */
	static public PicturePlaylist CreateFromCategorisedPlayList(Context context, CategorizedPlayList aCatList, Boolean a16BitTextures, boolean aShuffle, boolean aPolaroids, Slideshow5000Application application)
	{
		ArrayList<String> TheList = new ArrayList<String>();
		aCatList.ExtractIntoFileList(TheList);
		
		PicturePlaylist result = new PicturePlaylist(context, TheList, a16BitTextures, aShuffle, aPolaroids, application);
		
		return result;
	}

	public int getCurrentFileId()
	{
		// This is the next index to request, so after a file request it is one ahead of the
		// picture being loaded, or equal to it when an ad was just returned.
		return m_NextImageToLoad;
	}

	public void setCurrentFileId(int aNewFileId)
	{
		// Setting the flag makes the next request skip the ad check and return the file at the new
		// index directly; ids at or past the end fall back to 0.
		m_bAdInserted = true; // e.g. no ads after load
		m_NextImageToLoad = aNewFileId;
		if(m_NextImageToLoad >= m_FileList.size())
			m_NextImageToLoad=0;
	}
	
	/**
	 * Swaps each position with a random one. With aKeepFirstElementIntact, position 0 is skipped
	 * and partners are drawn from 1 to size-1, so element 0 stays put; a one-element list is then
	 * left untouched without calling nextInt(0).
	 */
	protected void Shuffle(boolean aKeepFirstElementIntact)
	{
		for(int i=0;i<m_FileList.size();i++)
		{
			int aRandomIndex;
			
			if(aKeepFirstElementIntact)
			{
				if (i==0)
					continue;
			
				aRandomIndex = 1+m_Random.nextInt(m_FileList.size()-1);
			}
			else
			{
				aRandomIndex = m_Random.nextInt(m_FileList.size());
			}
			
			String tmpEntry  = m_FileList.get(i);
			m_FileList.set(i, m_FileList.get(aRandomIndex));
			m_FileList.set(aRandomIndex, tmpEntry);
		}
	}
	
	protected Bitmap MakePolaroid(Bitmap aBitmap)
	{
		long loadStartTime = System.currentTimeMillis();
		
		// crop to a centered square
		if(aBitmap.getWidth()>aBitmap.getHeight())
		{
			Bitmap squareBitmap = Bitmap.createBitmap( Bitmap.createBitmap(
				aBitmap, (aBitmap.getWidth()-aBitmap.getHeight())/2,0,
				aBitmap.getHeight(), aBitmap.getHeight()) );
			
			aBitmap.recycle();
			System.gc();
				
			aBitmap = squareBitmap;
		}
		else
		if(aBitmap.getWidth()<aBitmap.getHeight())
		{
			Bitmap squareBitmap = Bitmap.createBitmap( Bitmap.createBitmap(
				aBitmap, 0, (aBitmap.getHeight()-aBitmap.getWidth())/2,
				aBitmap.getWidth(), aBitmap.getWidth()) );
						
			aBitmap.recycle();
			System.gc();
				
			aBitmap = squareBitmap;
		}
		
		// Pixels are edited in this int array and written back into a mutable copy at the end.
		int[] oldpixels = new int[aBitmap.getWidth()*aBitmap.getHeight()];
		aBitmap.getPixels(oldpixels, 0, aBitmap.getWidth(), 0, 0, aBitmap.getWidth(), aBitmap.getHeight());
		
		// blur large images a little
		int	minScreenSize = Math.min(m_ScreenHeight,m_ScreenWidth);
		// Blurs only when the square is wider than 75% of the shorter screen side; on a 1920x1080
		// screen the limit is 810 and BlurFactor is 1080/300 = 3, so blurfast runs radius 3 and
		// then 1. Screens under 300 give factor 0 and no blur pass.
		if(aBitmap.getWidth() > (minScreenSize*75)/100)
		{
			int BlurFactor = minScreenSize / 300;
			
			blurfast(oldpixels, aBitmap.getWidth(), aBitmap.getHeight(), BlurFactor);
		}
		
		// random color tint of +-10% per channel
		float redFilter = (float)(1.0 + Math.random()*0.2 - 0.1);
		float greenFilter = (float)(1.0 + Math.random()*0.2 - 0.1);
		float blueFilter = (float)(1.0 + Math.random()*0.2 - 0.1);
		
		int halfWidth = aBitmap.getWidth() / 2;
		
		// After cropping the bitmap is square, so its width bounds both loops.
		for(int x = 0;x<aBitmap.getWidth();x++)
			for(int y = 0;y<aBitmap.getWidth();y++)
			{
				int color = oldpixels[y*aBitmap.getWidth()+x];
			
				float r = (float)((color >> 16)&0xFF) / 255.0f;
				float g = (float)((color >> 8 )&0xFF) / 255.0f;
				float b = (float)((color >> 0 )&0xFF) / 255.0f;
				
				// desaturate: 60% of the brightest channel
				// plus 40% of the channel itself
				float maxColor = Math.max(Math.max(r,g),b) * 0.6f;
				r = maxColor + 0.4f * r;
				g = maxColor + 0.4f * g;
				b = maxColor + 0.4f * b;
				
				// apply filter
				r *= redFilter;
				g *= greenFilter;
				b *= blueFilter;
				
				// image vignette: darken towards the corners
				
				float centerX = (float)  x - halfWidth;
				float centerY = (float)  y - halfWidth;
				
				// Distance is relative to the width: 0 at the centre, 0.5 at the edge midpoints
				// and about 0.707 at the corners. That gives a brightness of 1, about 0.84 and
				// about 0.375 (1 - 0.25 * 2.5).
				float centerDistance = (float)Math.sqrt(centerX * centerX + centerY * centerY) / aBitmap.getWidth();
				float centerBasedBrightness = 1.0f - centerDistance*centerDistance*centerDistance*centerDistance*2.5f;
				
				r *= centerBasedBrightness;
				g *= centerBasedBrightness;
				b *= centerBasedBrightness;
				
				// Clamping catches values pushed above 1 by the tint before they are packed into 8
				// bits.
				r = MathHelper.clamp(r, 0.0f, 1.0f);
				g = MathHelper.clamp(g, 0.0f, 1.0f);
				b = MathHelper.clamp(b, 0.0f, 1.0f);
				
				// Packs the channels back with full alpha; the source alpha is discarded.
				color = 0xFF000000 + ((int)(255.0f*r)<<16) + ((int)(255.0f*g)<<8) + ((int)(255.0f*b)<<0);

				oldpixels[y*aBitmap.getWidth()+x] = color;
			}

		// decoded and cropped bitmaps are immutable, so the pixels go into a mutable copy
		Bitmap polaroidBitmap = aBitmap.copy(aBitmap.getConfig(), true);
		aBitmap.recycle();
		aBitmap = polaroidBitmap;
        aBitmap.setPixels(oldpixels, 0, aBitmap.getWidth(), 0, 0, aBitmap.getWidth(), aBitmap.getHeight());

		long loadEndTime = System.currentTimeMillis();
		long elapsedTime = loadEndTime - loadStartTime;
		Log.i("Slideshow5000", String.format("Polaroid conversion took %f seconds", elapsedTime / 1000.0) );
		
		return aBitmap;
	}
	
	// in-place blur: averages the 8 neighbours at distance r, halving r each pass; borders are left as they are
	static void blurfast (int[] pix, int w, int h, int radius)
	{
		// Passes run at radius, radius/2, and so on down to 1; a radius of 0 or less runs no pass.
		for(int r=radius ; r>=1 ; r /= 2)
			for(int i=r ; i<h-r ; i++)
				for(int j=r ; j<w-r ; j++){
					int tl = pix[(i-r)*w+j-r];
					int tr = pix[(i-r)*w+j+r];
					int tc = pix[(i-r)*w+j];
					int bl = pix[(i+r)*w+j-r];
					int br = pix[(i+r)*w+j+r];
					int bc = pix[(i+r)*w+j];
					int cl = pix[    (i)*w+j-r];
					int cr = pix[    (i)*w+j+r];
					
					// Each channel is masked in place, summed over eight neighbours and shifted
					// right by 3 to average; the largest sum, 8 × 0xFF0000, still fits in an int.
					// Because writes go into the same array, pixels above and to the left already
					// hold blurred values when later pixels read them.
					pix[(i)*w+j] =
					(0xFF000000)
					        | (((tl & 0xFF) + (tr & 0xFF) + (tc & 0xFF) + (bl & 0xFF) + (br & 0xFF) + (bc & 0xFF) + (cl & 0xFF) + (cr & 0xFF) >> 3) & 0xFF)
					        | (((tl & 0xFF00) + (tr & 0xFF00) + (tc & 0xFF00) + (bl & 0xFF00) + (br & 0xFF00) + (bc & 0xFF00) + (cl & 0xFF00) + (cr & 0xFF00) >> 3) & 0xFF00)
					        | (((tl & 0xFF0000) + (tr & 0xFF0000) + (tc & 0xFF0000) + (bl & 0xFF0000) + (br & 0xFF0000) + (bc & 0xFF0000) + (cl & 0xFF0000) + (cr & 0xFF0000) >> 3) & 0xFF0000);
				}
	}
}
