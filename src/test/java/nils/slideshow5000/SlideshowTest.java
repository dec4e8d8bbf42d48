/*
 * Checks the picture-throwing loop end to end: which enabled pictures are thrown, in what order,
 * where they land, when they are removed, and what happens with no pictures or an undecodable one.
 * Each test enables files by name, turns shuffling off and starts the main screen. It then runs
 * the renderer through Slideshow5000Host and reads the order of throws back from the renderer's
 * debug log.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.util.Log;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Vector3f;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest
{
	@BeforeClass
	public static void WritePictures() throws Exception
	{
		// Three decodable pictures go in the Trip album. The Broken album gets a file with a .png
		// name but text content, so decoding it fails.
		File folder = Pictures.NewFolder();
		Pictures.Write(folder, "Trip", "a.png", 64, 48);
		Pictures.Write(folder, "Trip", "b.png", 48, 64);
		Pictures.Write(folder, "Trip", "c.png", 64, 48);
		File broken = new File(folder, "Broken/broken.png");
		broken.getParentFile().mkdirs();
		Files.writeString(broken.toPath(), "not an image");
	}

	/** Enables the named files, sets a short spawn interval and no shuffle, and shows the main screen. */
	static VisualiserViewOGLRenderer Start(String... enabledFileNames)
	{
		Slideshow5000Application app = (Slideshow5000Application) RuntimeEnvironment.getApplication();
		for (CategorizedPlayList.Category category : app.m_PlayList.m_TheList)
			for (CategorizedPlayList.EnabledFile file : category.m_Files)
				file.m_Enabled = List.of(enabledFileNames).contains(Pictures.Name(file.m_FileName));
		// With a spawn interval of 1 and no shuffle the throw order follows the list, a, b, c.
		// commit writes synchronously, so the activity built below reads these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("spwanIntervalPref", 1).putBoolean("shufflePref", false).commit();
		// Clearing the log makes Thrown see only the throws of this start.
		ShadowLog.clear();
		return Robolectric.buildActivity(Slideshow5000Activity.class).setup().get().m_View.m_Renderer;
	}

	/** The names of the pictures thrown so far, from the renderer's log. */
	static List<String> Thrown()
	{
		// Keeps the DEBUG lines that mention "Throwing picture" and takes the quoted path from
		// each. For example, a line ending in 'x/Trip/a.png' yields x/Trip/a.png, which goes
		// through Pictures.Name as the enabled names did.
		return ShadowLog.getLogsForTag("Slideshow5000").stream().filter(l -> l.type == Log.DEBUG && l.msg.contains("Throwing picture"))
				.map(l -> Pictures.Name(l.msg.replaceAll(".*'(.*)'", "$1"))).collect(Collectors.toList());
	}

	@Test
	public void ThrowsTheEnabledPicturesInTurnOntoTheTableAndRemovesThoseOutOfView()
	{
		VisualiserViewOGLRenderer renderer = Start("a.png", "b.png", "c.png");
		// Three pictures are expected to be thrown in this run at an interval of 1.
		Slideshow5000Host.RunGLThread(renderer, 2.8);

		assertEquals(List.of("a.png", "b.png", "c.png"), Thrown());
		PictureListEntry first = renderer.m_PictureList.get(0);
		Vector3f position = new Vector3f();
		first.m_Model.GetPosition(position);
		// A height between 0 and 0.5 is what the test takes as lying on the table top.
		assertTrue("resting on the table top, at " + position, position.y > 0 && position.y < 0.5f);
		assertTrue(first.m_Model.isVisible(renderer.m_Camera));

		// the camera moves to the far side of its orbit, and the first picture grows old
		renderer.m_CameraAngle += Math.PI;
		// Runs until the first picture's shown time reaches 4.1. By then it is expected to be out
		// of view and removed, and the list to have wrapped so a.png is thrown again as the fourth
		// picture.
		Slideshow5000Host.RunFrames(renderer, 4.1 - first.m_TimeShown);
		assertFalse(renderer.m_PictureList.contains(first));
		assertEquals(List.of("a.png", "b.png", "c.png", "a.png"), Thrown().subList(0, 4));
	}

	@Test
	public void WithNothingEnabledTheBuiltInPictureIsThrown()
	{
		VisualiserViewOGLRenderer renderer = Start();
		Slideshow5000Host.RunGLThread(renderer, 0.3);

		// With no file enabled, exactly one picture is thrown: the built-in one, which has no file
		// name and a 256-wide texture.
		assertEquals(1, renderer.m_PictureList.size());
		assertEquals("", renderer.m_CurrentShowingFile);
		assertEquals(256, renderer.m_PictureList.get(0).m_PictureTexture.m_Width);
	}

	@Test
	public void AnUndecodablePictureGivesAToastAndTheNextOneFollows()
	{
		// broken.png comes first, so the failure is hit before a.png is thrown.
		VisualiserViewOGLRenderer renderer = Start("broken.png", "a.png");
		Slideshow5000Host.RunGLThread(renderer, 0.5);

		// The pattern accepts a hyphen and digits between "broken" and ".png" in the file name.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Unable to load image '.*/broken[-0-9]*[.]png'"));
		// The broken file never counts as thrown; a.png follows it.
		assertEquals(List.of("a.png"), Thrown());
	}
}
