/*
 * Live wallpaper whose engine draws through an OpenGL ES 2.0 context with a
 * VisualiserViewOGLRenderer and redraws continuously.
 */
package nils.slideshow5000;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import nils.livewallpaperbase.newer.GLWallpaperService;

public class LiveWallpaperServiceNewer extends GLWallpaperService 
{	
	@Override
	public WallpaperService.Engine onCreateEngine() 
	{
		return new MyEngine(this);
	}

	class MyEngine extends GLEngine 
	{
		VisualiserViewOGLRenderer renderer;
		LiveWallpaperServiceNewer m_Service;
		
		public MyEngine(LiveWallpaperServiceNewer aService) 
		{
			super();
			m_Service = aService;
			// Requests an OpenGL ES 2.0 context; the renderer draws with ES 2.0.
			setEGLContextClientVersion(2);
			renderer = new VisualiserViewOGLRenderer(aService, null, aService);
			setRenderer(renderer);

			// render continuously
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // The renderer is set to null afterwards, so a second onDestroy skips the close.
            if (renderer != null)
            	renderer.CloseAllNonOpenglAssets();
            renderer = null;
        }        
	}
}
