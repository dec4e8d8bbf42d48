/*
 * Holds the app-wide categorized playlist. onCreate loads it from private preferences and, when
 * the loaded list is empty, builds it from the device through CreateFromSystem. SavePlaylist
 * writes it back under the same "PlayList" key. IsFreeVersion decides the free build purely from
 * the package name.
 */
package nils.slideshow5000;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

public class Slideshow5000Application extends Application
{
	protected Boolean m_DebugLog = false;
	
	public CategorizedPlayList m_PlayList = null;
	
	@Override
	public void onCreate()
	{
		if(m_DebugLog)
			Log.d("Slideshow5000","Application.onCreate");
		
		super.onCreate();
		
		m_PlayList = new CategorizedPlayList();
			
		SharedPreferences settings = getSharedPreferences("Slideshow5000_Preferences", MODE_PRIVATE);
		
		if(m_DebugLog)
			Log.d("Slideshow5000","loading stored Playlist");
		
		m_PlayList.LoadFromPreferences("PlayList", settings);
		
		if(m_PlayList.m_TheList.size() == 0)
		{
			if(m_DebugLog)
				Log.d("Slideshow5000","stored Playlist was empy, loading from mediastore");
			
			m_PlayList.CreateFromSystem(this, false);
		}
	}
	public void SavePlaylist()
	{
		SharedPreferences settings = getSharedPreferences("Slideshow5000_Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		m_PlayList.SaveToPreferences("PlayList", editor);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	public boolean IsFreeVersion()
	{
		// Any package name containing "free" in any letter case counts as the free version.
		return getPackageName().toLowerCase().contains("free");
	}
}
