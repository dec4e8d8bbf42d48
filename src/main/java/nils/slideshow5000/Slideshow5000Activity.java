/*
 * Fills the screen with a VisualiserViewOGL and passes it the activity's pause, resume, destroy
 * and state save and restore. The options menu opens album selection for a result, after which the
 * view's playlist is refreshed, or opens the settings screen. RequestToast lets the GL thread show
 * messages, and the two store methods open a store page through an ACTION_VIEW intent.
 */
package nils.slideshow5000;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * The main screen: the 3D view, and a menu to choose albums and change settings.
 */
public class Slideshow5000Activity extends Activity
{
	/**
	 * Set to true to log the lifecycle calls under the Slideshow5000 tag.
	 */
	private boolean m_DebugLog = false;
	static final int MENU_ALBUMS = 1;
	static final int MENU_SETTINGS = 2;
	/**
	 * Lets onActivityResult recognise the album screen's result.
	 */
	static final int REQUEST_ALBUMS = 1;

	protected VisualiserViewOGL m_View = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (m_DebugLog)
			Log.i("Slideshow5000", "Slideshow5000Activity:onCreate");
		super.onCreate(savedInstanceState);
		m_View = new VisualiserViewOGL(this, this);
		setContentView(m_View);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		m_View.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		m_View.onResume();
	}

	@Override
	public void onDestroy()
	{
		m_View.Close();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_View.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		m_View.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_ALBUMS, Menu.NONE, "Select albums");
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_ALBUMS)
		{
			startActivityForResult(new Intent(this, AlbumSelectionActivity.class), REQUEST_ALBUMS);
			return true;
		}
		if (item.getItemId() == MENU_SETTINGS)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Items other than the two added above go to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// the selection may have changed, so the slideshow takes the new one
		if (requestCode == REQUEST_ALBUMS)
			m_View.RefreshPlayList();
	}

	/**
	 * Called from the GL thread; the toast is shown on the UI thread.
	 */
	public void RequestToast(final String text)
	{
		// runOnUiThread runs the Runnable at once when already on the UI thread and posts it
		// otherwise; text is final so the Runnable can use it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(Slideshow5000Activity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void BuyPro()
	{
		OpenStorePage("market://details?id=nils.slideshow5000");
	}

	public void BuyVisualisator5000()
	{
		OpenStorePage("market://search?q=Visualisator%205000");
	}

	protected void OpenStorePage(String uri)
	{
		// A market URI needs an installed app that handles it; startActivity throws
		// ActivityNotFoundException when there is none.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
