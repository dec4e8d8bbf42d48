/*
 * Drives the settings screen the way a user would and checks that the renderer picks up the
 * choices. The test opens it from the main screen's menu, picks a background, clicks the shadows
 * preference and sets the spawn interval. It then creates a new surface on the main screen's
 * renderer and checks that each choice arrived there.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Finds the preference's row by identity in the list adapter and clicks it. If the preference
	 * is not listed, nothing is clicked. Idling the main looper afterwards runs posted work, such
	 * as showing the dialog, before the caller continues.
	 */
	static void Click(SettingsActivity settings, Preference preference)
	{
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void SettingsChosenOnTheScreenReachTheRendererOnItsNextSurface()
	{
		Slideshow5000Activity main = Robolectric.buildActivity(Slideshow5000Activity.class).setup().get();
		shadowOf(main).clickMenuItem(Slideshow5000Activity.MENU_SETTINGS);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		BackgroundSelector background = (BackgroundSelector) settings.findPreference("backgroundImage");
		Click(settings, background);
		ListView rows = ((AlertDialog) background.getDialog()).getListView();
		// The background dialog is expected to offer 19 rows; clicking row 3 picks it and closes
		// the dialog.
		assertEquals(19, rows.getAdapter().getCount());
		rows.getAdapter().getView(3, null, rows).performClick();
		assertFalse(background.getDialog().isShowing());

		// A single click on the shadows preference is what leaves m_bRenderShadow false below.
		Click(settings, settings.findPreference("shadowsPref"));
		SeekBarPreference spawn = (SeekBarPreference) settings.findPreference("spwanIntervalPref");
		Click(settings, spawn);
		// The progress is only expected to reach the renderer after the positive button is
		// clicked; the interval asserted below equals it, 3.
		spawn.m_SeekBar.setProgress(3);
		((AlertDialog) spawn.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		VisualiserViewOGLRenderer renderer = main.m_View.m_Renderer;
		// The renderer reads the preferences when its surface is created, so the saved choices
		// only show up after this call.
		renderer.onSurfaceCreated(null, null);
		assertEquals(3, renderer.m_Background);
		assertEquals(Color.rgb(150, 30, 40), renderer.m_TableBitmap.getPixel(0, 0));
		assertFalse(renderer.m_bRenderShadow);
		// m_PictureSpawnInterval is static, so its value is shared by every renderer in the
		// process.
		assertEquals(3.0, VisualiserViewOGLRenderer.m_PictureSpawnInterval, 0);
	}
}
