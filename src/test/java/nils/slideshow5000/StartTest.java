/*
 * Checks how the app builds its album list at start-up and that the main screen shows the 3D view.
 * On a first start the list comes from the MediaStore with every picture off. Albums come sorted
 * by name, and a picture without a bucket name is filed under its folder's name. Once a play list
 * has been saved, a fresh start reads it in place of the MediaStore.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@BeforeClass
	public static void WritePictures() throws Exception
	{
		File folder = Pictures.NewFolder();
		// Two albums are written: Holiday with two pictures and Garden with one.
		Pictures.Write(folder, "Holiday", "beach.png", 8, 6);
		Pictures.Write(folder, "Holiday", "sea.png", 8, 6);
		Pictures.Write(folder, "Garden", "rose.png", 8, 6);
	}

	/** Android's start of the app in a new process: a new application object, then its onCreate. */
	static Slideshow5000Application StartAfresh() throws Exception
	{
		// A new application object is built on the existing base context, and its onCreate is then
		// called. This runs the start-up loading again without replacing the application that
		// RuntimeEnvironment holds.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		Slideshow5000Application app = (Slideshow5000Application) Instrumentation.newApplication(
				Slideshow5000Application.class, RuntimeEnvironment.getApplication().getBaseContext());
		instrumentation.callApplicationOnCreate(app);
		return app;
	}

	@Test
	public void StartsFromTheMediaStoreWithEverythingOffAndShowsThe3DView()
	{
		CategorizedPlayList list = ((Slideshow5000Application) RuntimeEnvironment.getApplication()).m_PlayList;
		assertEquals(2, list.m_TheList.size());
		// Garden comes first although it was written after Holiday, so the albums are expected in
		// name order.
		assertEquals("Garden", list.m_TheList.get(0).m_CategoryName);
		assertEquals("Holiday", list.m_TheList.get(1).m_CategoryName);
		assertEquals(2, list.m_TheList.get(1).m_Files.size());
		// Each entry's file name is expected to be a real path on disk.
		assertTrue(new File(list.m_TheList.get(1).m_Files.get(0).m_FileName).isFile());
		// Both albums start with no image selected.
		assertEquals(0, list.m_TheList.get(0).GetNumSelectedImages());
		assertEquals(0, list.m_TheList.get(1).GetNumSelectedImages());

		// a picture in the storage root has no bucket name: its album is named after its folder
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues root = new ContentValues();
		root.put(MediaStore.Images.Media.DISPLAY_NAME, "root.png");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, root);
		// The update clears the bucket name of the newly inserted row.
		root.putNull(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		resolver.update(uri, root, null, null);
		CategorizedPlayList withRoot = new CategorizedPlayList();
		withRoot.CreateFromSystem(RuntimeEnvironment.getApplication(), false);
		// The root picture adds a third album, which sorts to index 0.
		assertEquals(3, withRoot.m_TheList.size());
		String rootFile = withRoot.m_TheList.get(0).m_Files.get(0).m_FileName;
		assertEquals(new File(rootFile).getParentFile().getName(), withRoot.m_TheList.get(0).m_CategoryName);

		Slideshow5000Activity activity = Robolectric.buildActivity(Slideshow5000Activity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The activity's content holds the 3D view as its first child.
		assertSame(activity.m_View, content.getChildAt(0));
	}

	@Test
	public void AStoredPlayListIsReadInsteadOfTheMediaStore() throws Exception
	{
		Slideshow5000Application app = (Slideshow5000Application) RuntimeEnvironment.getApplication();
		// Removing Garden moves Holiday to index 0; only its second file is then enabled before
		// saving.
		app.m_PlayList.m_TheList.remove(0);
		app.m_PlayList.m_TheList.get(0).m_Files.get(1).m_Enabled = true;
		app.SavePlaylist();

		// The MediaStore would give two albums with everything off. One album with only its second
		// file on therefore shows that the saved list was read.
		CategorizedPlayList list = StartAfresh().m_PlayList;
		assertEquals(1, list.m_TheList.size());
		assertEquals("Holiday", list.m_TheList.get(0).m_CategoryName);
		assertFalse(list.m_TheList.get(0).m_Files.get(0).m_Enabled);
		assertTrue(list.m_TheList.get(0).m_Files.get(1).m_Enabled);
	}
}
