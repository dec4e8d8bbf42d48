// Stand-in for the maker's GL live wallpaper base (nils.livewallpaperbase.newer), which no registry
// serves: each engine runs a GLSurfaceView's GL thread on the engine's own surface.
package nils.livewallpaperbase.newer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService
{
	public class GLEngine extends Engine
	{
		protected EngineView m_View;

		public GLEngine()
		{
			super();
			m_View = new EngineView(GLWallpaperService.this);
		}

		public void setEGLContextClientVersion(int version)
		{
			m_View.setEGLContextClientVersion(version);
		}

		public void setRenderer(GLSurfaceView.Renderer renderer)
		{
			m_View.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode)
		{
			m_View.setRenderMode(renderMode);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			if (visible)
				m_View.onResume();
			else
				m_View.onPause();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			m_View.Release();
		}

		/**
		 * Draws on the engine's surface: its holder is the engine's, so the engine's surface
		 * events drive the GL thread.
		 */
		class EngineView extends GLSurfaceView
		{
			EngineView(Context context)
			{
				super(context);
			}

			@Override
			public SurfaceHolder getHolder()
			{
				return getSurfaceHolder();
			}

			void Release()
			{
				// ends the GL thread
				onDetachedFromWindow();
			}
		}
	}
}
