/*
 * Drives the selection screens and the main activity over three pictures in two albums. The album
 * screen's rows are fetched again after each click and compared by their texts; the stored
 * selection is checked by a fresh app start. Further tests cover the per-image grid with its
 * background thumbnails, an unknown album name, and the round trip from the slideshow menu to the
 * album screen and back, after which the renderer's playlist holds the chosen pictures.
 */
package nils.slideshow5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest
{
	/**
	 * Written before the app is created, so the host's scanner puts them in the media store:
	 * Holiday with two pictures, Garden with one.
	 */
	@BeforeClass
	public static void WritePictures() throws Exception
	{
		File folder = Pictures.NewFolder();
		Pictures.Write(folder, "Holiday", "beach.png", 80, 60);
		Pictures.Write(folder, "Holiday", "sea.png", 80, 60);
		Pictures.Write(folder, "Garden", "rose.png", 80, 60);
	}

	static CategorizedPlayList PlayList()
	{
		return ((Slideshow5000Application) RuntimeEnvironment.getApplication()).m_PlayList;
	}

	static View Row(ListAdapter adapter, int position)
	{
		// A null convertView gives no row to reuse, so a row fetched after a click shows the new
		// state; a row held from before keeps the old texts.
		return adapter.getView(position, null, null);
	}

	static String Text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Bitmap Shown(ImageView image)
	{
		// The cast throws ClassCastException if the image holds any other kind of drawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void AlbumsAreListedSwitchedOpenedAndTheSelectionIsStored() throws Exception
	{
		ActivityController<AlbumSelectionActivity> controller = Robolectric.buildActivity(AlbumSelectionActivity.class).setup();
		AlbumSelectionActivity activity = controller.get();
		ListAdapter albums = activity.getListView().getAdapter();
		assertEquals(2, albums.getCount());
		// Row 1 is Holiday, so Garden is row 0.
		View holiday = Row(albums, 1);
		assertEquals("Holiday", Text(holiday, R.id.itemName));
		// The count is enabled files over all files; nothing is enabled in a new app.
		assertEquals("Selected: 0/2", Text(holiday, R.id.numSelected));
		assertNotNull(Shown((ImageView) holiday.findViewById(R.id.albumthumb)));

		holiday.findViewById(R.id.itemPlusButton).performClick();
		// The plus button enables every file of the album: 0/2 becomes 2/2.
		assertEquals("Selected: 2/2", Text(Row(albums, 1), R.id.numSelected));
		Row(albums, 0).findViewById(R.id.itemPlusButton).performClick();
		Row(albums, 0).findViewById(R.id.itemMinusButton).performClick();
		// On Garden, plus then minus ends at 0/1, so minus disables them all.
		assertEquals("Selected: 0/1", Text(Row(albums, 0), R.id.numSelected));

		// Select opens the per-image screen for a result and names the album in the albumName
		// extra.
		holiday.findViewById(R.id.itemSelectButton).performClick();
		Intent images = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(IndividualImageSelectionActivity.class.getName(), images.getComponent().getClassName());
		assertEquals("Holiday", images.getStringExtra("albumName"));

		activity.onDoneClicked(null);
		assertTrue(activity.isFinishing());
		controller.pause();
		// The selection is read back after pause by a fresh app start, so it must have been stored
		// by then.
		CategorizedPlayList stored = StartTest.StartAfresh().m_PlayList;
		assertEquals(2, stored.FindCategory("Holiday").GetNumSelectedImages());
		assertEquals(0, stored.FindCategory("Garden").GetNumSelectedImages());
	}

	@Test
	public void ImagesAreShownWithTheirThumbnailsAndToggledByATap() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualImageSelectionActivity.class).putExtra("albumName", "Holiday");
		IndividualImageSelectionActivity activity = Robolectric.buildActivity(IndividualImageSelectionActivity.class, intent).setup().get();
		GridView grid = activity.findViewById(R.id.PhoneImageGrid);
		assertEquals(2, grid.getAdapter().getCount());
		// The first cell's ViewHolder tag gives its image and its check box.
		IndividualImageSelectionActivity.ViewHolder cell = (IndividualImageSelectionActivity.ViewHolder) grid.getAdapter().getView(0, null, grid).getTag();
		ImageView image = cell.imageview;
		CheckBox box = cell.checkbox;
		// The first bitmap shown is kept as the placeholder to compare against.
		Bitmap placeholder = Shown(image);
		assertFalse(box.isChecked());

		box.performClick();
		assertTrue(box.isChecked());
		assertTrue(PlayList().FindCategory("Holiday").m_Files.get(0).m_Enabled);
		image.performClick();
		assertFalse(box.isChecked());
		// A tap on the box or on the image both flip the box and the file's flag in the
		// application's playlist.
		assertFalse(PlayList().FindCategory("Holiday").m_Files.get(0).m_Enabled);

		// the background thread replaces the placeholders with the media store's thumbnails
		long end = System.currentTimeMillis() + 5000;
		boolean loaded = false;
		while (!loaded && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			// Idling the main looper runs the work the background thread posted; each pass fetches
			// both cells again and compares their bitmaps by identity.
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < 2; i++)
				loaded |= Shown(((IndividualImageSelectionActivity.ViewHolder) grid.getAdapter().getView(i, null, grid).getTag()).imageview) != placeholder;
		}
		assertTrue(loaded);

		activity.onDoneClicked(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void AnUnknownAlbumGivesAnErrorThatClosesTheScreen()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualImageSelectionActivity.class).putExtra("albumName", "Nowhere");
		IndividualImageSelectionActivity activity = Robolectric.buildActivity(IndividualImageSelectionActivity.class, intent).setup().get();
		// The error appears as an AlertDialog during setup.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Albumname passed that does not exist!", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's posted work runs only when the looper idles; after that the activity is
		// finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void BackFromTheAlbumsTheSlideshowShowsTheNewSelection()
	{
		ActivityController<Slideshow5000Activity> main = Robolectric.buildActivity(Slideshow5000Activity.class).setup();
		VisualiserViewOGLRenderer renderer = main.get().m_View.m_Renderer;
		// Zero seconds gives surface creation and size but no frames.
		Slideshow5000Host.RunGLThread(renderer, 0);
		// Nothing is selected in a new app, so the playlist is empty.
		assertEquals(0, renderer.m_PlayList.GetNumImages());

		shadowOf(main.get()).clickMenuItem(Slideshow5000Activity.MENU_ALBUMS);
		Intent albums = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// The main activity pauses while the album screen is in front, as on a device.
		main.pause();
		ActivityController<AlbumSelectionActivity> selection = Robolectric.buildActivity(AlbumSelectionActivity.class, albums).setup();
		// Plus on row 1, Holiday, enables both of its pictures.
		Row(selection.get().getListView().getAdapter(), 1).findViewById(R.id.itemPlusButton).performClick();
		selection.get().onDoneClicked(null);
		selection.pause();
		// The result is RESULT_CANCELED, yet the album request's result still refreshes the
		// playlist.
		shadowOf(main.get()).receiveResult(albums, android.app.Activity.RESULT_CANCELED, null);
		main.resume();

		assertEquals(2, renderer.m_PlayList.GetNumImages());
		// Pictures.Name strips the number that the store's copy adds, so the next name must be one
		// of the two Holiday pictures.
		assertTrue(java.util.Set.of("beach.png", "sea.png").contains(Pictures.Name(renderer.m_PlayList.RequestBackgroundLoadNextImage(main.get()))));
	}
}
