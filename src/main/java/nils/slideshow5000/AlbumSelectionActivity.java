/*
 * Lists the albums of the shared playlist held by the application object so they can be selected,
 * rebuilding the list each time the screen resumes and saving the playlist when it pauses.
 * Selection changes are made by the AlbumView adaptor directly on that shared playlist, so the
 * save in onPause keeps them.
 */
package nils.slideshow5000;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class AlbumSelectionActivity extends ListActivity {

    private boolean m_DebugLog = false;
    private AlbumView           m_AlbumView         = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		if (m_DebugLog)
            Log.i("Slideshow5000", "AlbumSelectionActivity:onCreate");
        if (m_DebugLog && savedInstanceState != null)
            Log.i("Slideshow5000", "AlbumSelectionActivity:onCreate WITH savedInstance");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albumselect);
    }
	
	@Override
    public void onDestroy() {
		if (m_DebugLog)
			Log.i("Slideshow5000", "AlbumSelectionActivity:onDestroy");
        super.onDestroy();
    }
	
	/**
	 * Saving before super.onPause keeps the choices made on this screen when the user leaves it or
	 * another screen opens over it.
	 */
	@Override
	public void onPause() {
		if (m_DebugLog)
            Log.i("Slideshow5000", "AlbumSelectionActivity:onPause");
		((Slideshow5000Application)getApplication()).SavePlaylist();
		super.onPause();
	}	

	/**
	 * Synchronising first merges images added to or removed from the media store into the
	 * playlist. The new adaptor is built only afterwards because it sizes its thumbnail array from
	 * the list when it is constructed.
	 */
	@Override
    public void onResume() {
        if (m_DebugLog)
            Log.i("Slideshow5000", "AlbumSelectionActivity:onResume");
		super.onResume();
		
        if (m_DebugLog)
            Log.i("Slideshow5000", "AlbumSelectionActivity: Synchronising playlist");

        CategorizedPlayList cat = ((Slideshow5000Application) getApplication()).m_PlayList;

        cat.Synchronise(this);

        m_AlbumView = new AlbumView(this, cat, this);
        setListAdapter(m_AlbumView);
    }
	/**
	 * Does the same synchronise-and-rebuild as onResume, and can also log each category name.
	 */
	protected void Refresh() {
	    CategorizedPlayList cat = ((Slideshow5000Application) getApplication()).m_PlayList;
	    cat.Synchronise(this);

	    for (int i = 0; i < cat.m_TheList.size(); i++) {
	        if (m_DebugLog)
	            Log.i("Slideshow5000", String.format("Category found: '%s'", cat.m_TheList.get(i).m_CategoryName));
        }
        m_AlbumView = new AlbumView(this, cat, this);
        setListAdapter(m_AlbumView);
    }

	public void onDoneClicked(View v) {
        finish();
    }
}
