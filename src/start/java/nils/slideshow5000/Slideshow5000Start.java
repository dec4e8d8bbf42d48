/*
 * Runs the app from the command line. main checks the arguments, hands the folder, seconds and
 * wallpaper mode to the test through system properties, and runs this class's single test through
 * JUnit so that Robolectric sets up Android. The test either creates the live wallpaper service
 * and its engine or sets up the main activity, drives the renderer for the given seconds, then
 * tears everything down.
 */
package nils.slideshow5000;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app on a folder of pictures, with Robolectric as the Android host:
 * <pre>Slideshow5000Start &lt;folder&gt; [seconds] [wallpaper]</pre>
 * The app's log is printed as it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Slideshow5000Start
{
	public static void main(String[] args)
	{
		// A missing first argument, or one that is not a folder, exits with code 2, apart from the
		// 1 of a failed run.
		if (args.length < 1 || !new File(args[0]).isDirectory())
		{
			System.err.println("usage: Slideshow5000Start <folder of pictures, its subfolders are albums> [seconds, 30] [wallpaper]");
			System.exit(2);
		}
		System.setProperty(Slideshow5000Host.PICTURES_PROPERTY, new File(args[0]).getAbsolutePath());
		// Seconds stay a string here; Run parses them, so a value that is not a number fails the
		// test.
		System.setProperty("slideshow5000.seconds", args.length > 1 ? args[1] : "30");
		// Only the exact word wallpaper as the third argument selects the wallpaper; anything else
		// runs the activity.
		System.setProperty("slideshow5000.wallpaper", Boolean.toString(args.length > 2 && args[2].equals("wallpaper")));
		Result result = JUnitCore.runClasses(Slideshow5000Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Robolectric leaves threads behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void Run()
	{
		ShadowLog.stream = System.out;
		double seconds = Double.parseDouble(System.getProperty("slideshow5000.seconds"));
		if (Boolean.getBoolean("slideshow5000.wallpaper"))
		{
			LiveWallpaperServiceNewer service = Robolectric.setupService(LiveWallpaperServiceNewer.class);
			LiveWallpaperServiceNewer.MyEngine engine = (LiveWallpaperServiceNewer.MyEngine) service.onCreateEngine();
			// The engine's renderer gets its surface and frames from the host loop on this thread.
			Slideshow5000Host.RunGLThread(engine.renderer, seconds);
			engine.onDestroy();
			service.onDestroy();
		}
		else
		{
			// setup() creates, starts, resumes and shows the activity, so the view and its
			// renderer exist before the first frame.
			ActivityController<Slideshow5000Activity> controller = Robolectric.buildActivity(Slideshow5000Activity.class).setup();
			Slideshow5000Host.RunGLThread(controller.get().m_View.m_Renderer, seconds);
			controller.pause().stop().destroy();
		}
	}
}
