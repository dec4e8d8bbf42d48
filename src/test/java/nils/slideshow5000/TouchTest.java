/*
 * Checks what a touch on the main 3D view does. Normally it opens the options menu. In the free
 * build the test draws frames until the ad picture shows and touches it, which should open the
 * store page. Later, once the visualiser shows, a touch should open a store search.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
	@BeforeClass
	public static void WritePictures() throws Exception
	{
		File folder = Pictures.NewFolder();
		// Five small pictures, named 0.png to 4.png, make up the Five album.
		for (int i = 0; i < 5; i++)
			Pictures.Write(folder, "Five", i + ".png", 16, 12);
	}

	static void Touch(Slideshow5000Activity activity)
	{
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at (10, 10) is sent, with the same down and event time.
		activity.m_View.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	static void DrawUntil(VisualiserViewOGLRenderer renderer, BooleanSupplier condition)
	{
		// Draws frames until the condition holds or five seconds of wall-clock time pass. The
		// final assert makes a timeout fail the test.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			renderer.onDrawFrame(null);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void ATouchOpensTheOptionsMenu()
	{
		Slideshow5000Activity activity = Robolectric.buildActivity(Slideshow5000Activity.class).setup().get();
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		// Before the touch, only the activity's own window exists.
		assertEquals(1, windows.getViews().size());

		Touch(activity);
		ShadowLooper.idleMainLooper();
		// The touch adds a second window, the options menu, which must contain "Select albums".
		assertEquals(2, windows.getViews().size());
		ArrayList<View> items = new ArrayList<View>();
		windows.getViews().get(1).findViewsWithText(items, "Select albums", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, items.size());
	}

	@Test
	@Config(application = FreeBuildApplication.class)
	public void InAFreeBuildEveryFifthPictureIsAnAdThatATouchBuys()
	{
		Slideshow5000Application app = (Slideshow5000Application) RuntimeEnvironment.getApplication();
		app.m_PlayList.m_TheList.get(0).SetAllEnabled(true);
		// Background "3" is saved, yet the renderer is asserted below to use 0, so the free build
		// is expected to ignore the chosen background.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("spwanIntervalPref", 0).putString("backgroundImage", "3").commit();
		Slideshow5000Activity activity = Robolectric.buildActivity(Slideshow5000Activity.class).setup().get();
		VisualiserViewOGLRenderer renderer = activity.m_View.m_Renderer;
		Slideshow5000Host.RunGLThread(renderer, 0);
		assertEquals(0, renderer.m_Background);

		DrawUntil(renderer, renderer::isBuyProShowing);
		// The ad is the fifth picture, index 4, and its first part wears the red picture texture.
		assertEquals(5, renderer.m_PictureList.size());
		PictureListEntry ad = renderer.m_PictureList.get(4);
		assertSame(renderer.m_PictureRedTexture, ad.m_Model.GetModelListReference()[0].GetMaterialReference().m_Texture);
		Touch(activity);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// A touch while the ad shows starts ACTION_VIEW on the market details page for the app's
		// package.
		assertEquals("market://details?id=nils.slideshow5000", store.getDataString());

		DrawUntil(renderer, renderer::isVisualisatorShowing);
		// By the time the visualiser shows, 11 pictures are expected on the table.
		assertEquals(11, renderer.m_PictureList.size());
		Touch(activity);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));
	}
}
