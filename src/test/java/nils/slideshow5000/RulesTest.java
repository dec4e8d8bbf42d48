/*
 * Checks rules of the playlist, the picture loader, album synchronisation and the thumbnail queue,
 * with Robolectric as Android. The pictures are written once for the class before any app start,
 * so the host's scanner shadow puts them in the media store; each test then reads them through the
 * application's playlist or builds its own PicturePlaylist from file names. Load drives the
 * preloader by hand: screen properties, then a queued file, then polling until a texture is ready.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nils.engine5000.Texture;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * Shared by all tests; the loader test adds a Big album to it.
	 */
	static File s_Folder;

	@BeforeClass
	public static void WritePictures() throws Exception
	{
		s_Folder = Pictures.NewFolder();
		Pictures.Write(s_Folder, "Kept", "old.png", 8, 6);
		Pictures.Write(s_Folder, "Kept", "gone.png", 8, 6);
		Pictures.Write(s_Folder, "Vanishing", "v.png", 8, 6);
	}

	static Slideshow5000Application App()
	{
		return (Slideshow5000Application) RuntimeEnvironment.getApplication();
	}

	/**
	 * Passes the test application both as context and as the last argument, where the free-build
	 * test passes FreeBuildApplication instead.
	 */
	static PicturePlaylist Playlist(Slideshow5000Application app, boolean shuffle, String... files)
	{
		return new PicturePlaylist(app, new ArrayList<String>(List.of(files)), false, shuffle, false, app);
	}

	/**
	 * Each request moves the playlist on, so the list keeps the order in which names were handed
	 * out.
	 */
	static List<String> Requests(PicturePlaylist playlist, int count)
	{
		List<String> requested = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			requested.add(playlist.RequestBackgroundLoadNextImage(App()));
		return requested;
	}

	@Test
	public void InAFreeBuildAnAdTakesEveryFifthSlotAlternatingAndTheIndexWaits()
	{
		FreeBuildApplication free = new FreeBuildApplication();
		PicturePlaylist playlist = new PicturePlaylist(App(), new ArrayList<String>(List.of("0", "1", "2", "3", "4", "5")), false, false, false, free);
		// Thirteen requests over six files: the first ad comes fifth, the second is the other
		// kind, and the index does not advance across an ad, so 4 follows each ad.
		assertEquals(List.of("0", "1", "2", "3", "buypro", "4", "5", "0", "1", "2", "3", "visualisator", "4"), Requests(playlist, 13));

		// a restored index is never followed by an ad
		playlist.setCurrentFileId(4);
		assertEquals("4", Requests(playlist, 1).get(0));
		assertEquals(List.of("0", "1"), Requests(Playlist(App(), false, "0", "1"), 2));
	}

	@Test
	public void AtTheEndTheListWrapsAndReshufflesKeepingItsFirstPicture()
	{
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			files.add(Integer.toString(i));
		PicturePlaylist playlist = Playlist(App(), true, files.toArray(new String[0]));
		// Twenty requests over twenty files use up exactly one pass; the next twenty are the pass
		// after the wrap.
		List<String> first = Requests(playlist, 20);
		List<String> second = Requests(playlist, 20);
		assertEquals(20, new java.util.HashSet<String>(first).size());
		// The reshuffle keeps the first picture in front while the order as a whole changes and
		// the set of pictures stays the same.
		assertEquals(first.get(0), second.get(0));
		assertNotEquals(first, second);
		assertEquals(new java.util.HashSet<String>(first), new java.util.HashSet<String>(second));
		// After exactly two full passes the index is back at 0.
		assertEquals(0, playlist.getCurrentFileId());
	}

	static Texture Load(PicturePlaylist playlist, String file) throws Exception
	{
		// The screen size and the texture limit come first, since the loader sizes pictures from
		// them.
		playlist.SetupScreenDependentProperties(Slideshow5000Host.SCREEN_WIDTH, Slideshow5000Host.SCREEN_HEIGHT, Slideshow5000Host.DeviceGLES20.MAX_TEXTURE_SIZE);
		// The file goes straight into the preload queue rather than through requests.
		playlist.m_QueuedFiles.add(file);
		playlist.StartPreloaderThread();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to five seconds; the texture is taken after the wait whether or
		// not a load was seen.
		while (!playlist.isImageLoaded() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Texture texture = playlist.GetNextLoadedImage();
		// Stopping the thread after each load means every call starts a fresh preloader.
		playlist.StopPreloaderThread();
		return texture;
	}

	@Test
	public void TheLoaderSamplesLargePicturesDownEvensOddSidesAndSquaresPolaroids() throws Exception
	{
		// 4000 wide on a 1280 screen: 4000 / 1280 + 1 = 4, a power of two, gives 1000
		File wide = Pictures.Write(s_Folder, "Big", "wide.png", 4000, 300);
		Texture sampled = Load(Playlist(App(), false), wide.getPath());
		assertEquals(1000, sampled.m_Width);
		// 300 divided by the same factor 4 gives 75, which is odd and so becomes 76.
		assertEquals(76, sampled.m_Height);

		File odd = Pictures.Write(s_Folder, "Big", "odd.png", 41, 31);
		Texture even = Load(Playlist(App(), false), odd.getPath());
		// At 41 wide a 1280 screen gives factor 41 / 1280 + 1 = 1, so nothing is sampled; both odd
		// sides only grow by one.
		assertEquals(42, even.m_Width);
		assertEquals(32, even.m_Height);

		// The playlist with true as its fifth argument gives the polaroid: a square of the shorter
		// evened side, 32.
		Texture polaroid = Load(new PicturePlaylist(App(), new ArrayList<String>(), false, false, true, App()), odd.getPath());
		assertEquals(32, polaroid.m_Width);
		assertEquals(32, polaroid.m_Height);

		// a square is sampled down as well: 1400 / 1280 + 1 = 2; its polaroid is the decoded bitmap itself
		File square = Pictures.Write(s_Folder, "Big", "square.png", 1400, 1400);
		// 1400 / 2 = 700 on each side.
		assertEquals(700, Load(Playlist(App(), false), square.getPath()).m_Height);
		Texture squarePolaroid = Load(new PicturePlaylist(App(), new ArrayList<String>(), false, false, true, App()), square.getPath());
		assertEquals(700, squarePolaroid.m_Width);
	}

	/** The file leaves the media store, as when the user deletes it. */
	static void Forget(ContentResolver resolver, String path)
	{
		// The row is found by its DATA path and deleted by id; a path missing from the store
		// leaves the cursor empty, and getLong then throws.
		try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null))
		{
			row.moveToFirst();
			resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), null, null);
		}
	}

	@Test
	public void SynchroniseKeepsTheFlagsOfFilesThatStayDropsVanishedOnesAndAddsNewOnesOff() throws Exception
	{
		CategorizedPlayList list = App().m_PlayList;
		// Every file starts enabled, so flags that are kept can be told apart from files that come
		// in new.
		list.FindCategory("Kept").SetAllEnabled(true);
		list.FindCategory("Vanishing").SetAllEnabled(true);
		ContentResolver resolver = App().getContentResolver();
		// Vanishing loses its only file; the assertions below expect the forgotten Kept file to be
		// gone.png, leaving old.png.
		Forget(resolver, list.FindCategory("Vanishing").m_Files.get(0).m_FileName);
		Forget(resolver, list.FindCategory("Kept").m_Files.get(0).m_FileName);
		File added = java.nio.file.Files.createTempDirectory("added").toFile();
		Pictures.Write(added, "Kept", "new.png", 8, 6);
		// The new file goes into the store directly, as the media scanner would, without a new app
		// start.
		Slideshow5000Host.ScanFolder(resolver, added);

		list.Synchronise(App());
		// An album with no files left is dropped as a category.
		assertNull(list.FindCategory("Vanishing"));
		CategorizedPlayList.Category kept = list.FindCategory("Kept");
		assertEquals(2, kept.m_Files.size());
		for (CategorizedPlayList.EnabledFile file : kept.m_Files)
			assertEquals(Pictures.Name(file.m_FileName).equals("old.png"), file.m_Enabled);
	}

	@Test
	public void TheThumbnailQueueMovesARepeatToTheBackAndClearDrainsIt() throws Exception
	{
		ThreadSafeBlockingThumbList queue = new ThreadSafeBlockingThumbList();
		queue.AddToBack(1);
		queue.AddToBack(2);
		// Adding 1 again moves it to the back instead of adding a second entry, so the count is 2
		// and the back gives 1, then 2.
		queue.AddToBack(1);
		assertEquals(2, queue.GetCount());
		assertEquals(1, queue.BlockingGetFromBack());
		assertEquals(2, queue.BlockingGetFromBack());
		// Each take uses one permit of the semaphore, so none is left after the two.
		assertEquals(0, queue.m_Semaphore.availablePermits());

		queue.AddToBack(3);
		queue.Clear();
		queue.AddToBack(4);
		assertEquals(4, queue.BlockingGetFromBack());
		// Clear also takes away the permit of 3, so 4's is the only one and none is left after
		// taking it.
		assertEquals(0, queue.m_Semaphore.availablePermits());
	}
}
