/*
 * Checks the live wallpaper engine and the main screen's recreation. Through the wallpaper,
 * pictures are thrown at a capped frame rate, and destroying the engine stops its loader thread
 * and drops the physics. A recreated main screen gets a new renderer that keeps the old camera
 * angle and asks for the file the old play list was on.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperAndRestoreTest
{
	@BeforeClass
	public static void WritePictures() throws Exception
	{
		File folder = Pictures.NewFolder();
		Pictures.Write(folder, "Walls", "a.png", 16, 12);
		Pictures.Write(folder, "Walls", "b.png", 16, 12);
		Pictures.Write(folder, "Walls", "c.png", 16, 12);
	}

	/**
	 * Enables every file of the first album, Walls, and sets the given spawn interval with
	 * shuffling off, so throws follow the list order.
	 */
	static void EnableAll(int spawnInterval)
	{
		Slideshow5000Application app = (Slideshow5000Application) RuntimeEnvironment.getApplication();
		app.m_PlayList.m_TheList.get(0).SetAllEnabled(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("spwanIntervalPref", spawnInterval).putBoolean("shufflePref", false).commit();
	}

	@Test
	public void TheWallpaperThrowsThePicturesAtALimitedFrameRateAndStopsWhenDestroyed()
	{
		EnableAll(1);
		LiveWallpaperServiceNewer service = Robolectric.setupService(LiveWallpaperServiceNewer.class);
		// The engine's renderer is driven directly, without a real GL surface.
		LiveWallpaperServiceNewer.MyEngine engine = (LiveWallpaperServiceNewer.MyEngine) service.onCreateEngine();
		VisualiserViewOGLRenderer renderer = engine.renderer;
		Slideshow5000Host.RunGLThread(renderer, 0);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++)
			renderer.onDrawFrame(null);
		// Ten frames are expected to take at least nine gaps of 33 ms each, 9 × 33 = 297 ms, since
		// the first frame needs no wait.
		assertTrue(System.currentTimeMillis() - start >= 9 * 33);
		assertEquals(1, renderer.m_PictureList.size());
		// Without shuffle, the one picture thrown so far is the first in the list, a.png.
		assertEquals("a.png", Pictures.Name(renderer.m_CurrentShowingFile));

		// The play list is kept before destroying the engine so that its thread can still be
		// checked afterwards.
		PicturePlaylist loader = renderer.m_PlayList;
		engine.onDestroy();
		// onDestroy is expected to leave the loader thread finished and the physics manager null.
		assertFalse(loader.isAlive());
		assertNull(renderer.m_PhysicsManager);
	}

	@Test
	public void ARecreatedScreenGetsItsCameraAngleAndPictureBack()
	{
		EnableAll(0);
		ActivityController<Slideshow5000Activity> controller = Robolectric.buildActivity(Slideshow5000Activity.class).setup();
		VisualiserViewOGLRenderer before = controller.get().m_View.m_Renderer;
		Slideshow5000Host.RunGLThread(before, 0.2);
		before.m_CameraAngle = 1.25f;
		// The file at the play list's current position is the one the recreated renderer is
		// expected to request next.
		String next = before.m_PlayList.m_FileList.get(before.m_PlayList.getCurrentFileId());

		controller.recreate();
		VisualiserViewOGLRenderer after = controller.get().m_View.m_Renderer;
		// The recreated screen has a new renderer, so the angle and file must be carried across by
		// the recreation.
		assertNotSame(before, after);
		Slideshow5000Host.RunGLThread(after, 0);
		after.onDrawFrame(null);
		// The angle must come back within 0.01 of 1.25.
		assertEquals(1.25f, after.m_CameraAngle, 0.01f);
		assertEquals(next, after.m_LastRequestedFileToLoad);
	}
}
