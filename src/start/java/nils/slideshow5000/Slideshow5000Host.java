package nils.slideshow5000;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The host's part, where Robolectric stands in for Android: the media scanner, the device's GPU
 * and the GL thread. robolectric.properties installs the two shadows for the start and the tests.
 */
public class Slideshow5000Host
{
	/** The folder of the user's pictures; each file's folder is its album. */
	public static final String PICTURES_PROPERTY = "slideshow5000.pictures";
	public static final int SCREEN_WIDTH = 720;
	public static final int SCREEN_HEIGHT = 1280;
	static final long FRAME_MILLIS = 16;

	/**
	 * The media scanner has done its work before Android starts the app, so the pictures are in
	 * the media store when the application is created.
	 */
	@Implements(Instrumentation.class)
	public static class MediaScannerBeforeStart extends ShadowInstrumentation
	{
		@RealObject
		Instrumentation m_Instrumentation;

		@Implementation
		protected void callApplicationOnCreate(Application application)
		{
			String folder = System.getProperty(PICTURES_PROPERTY);
			if (folder != null)
				ScanFolder(application.getContentResolver(), new File(folder));
			reflector(RealInstrumentation.class, m_Instrumentation).callApplicationOnCreate(application);
		}
	}

	@ForType(Instrumentation.class)
	interface RealInstrumentation
	{
		@Direct
		void callApplicationOnCreate(Application application);
	}

	/**
	 * The device's GPU answers its texture size limit; Robolectric's GLES20 leaves it unset.
	 */
	@Implements(GLES20.class)
	public static class DeviceGLES20 extends ShadowGLES20
	{
		public static final int MAX_TEXTURE_SIZE = 4096;

		@Implementation
		protected static void glGetIntegerv(int name, int[] params, int offset)
		{
			if (name == GLES20.GL_MAX_TEXTURE_SIZE)
				params[offset] = MAX_TEXTURE_SIZE;
		}
	}

	/**
	 * The media scanner's part: each image file below the folder that the store lacks is copied in,
	 * in the album named after its folder.
	 */
	public static void ScanFolder(ContentResolver resolver, File folder)
	{
		List<File> images;
		try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath()))
		{
			images = paths.map(java.nio.file.Path::toFile).filter(f -> MimeType(f) != null).sorted().collect(Collectors.toList());
		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to read " + folder, e);
		}
		for (File image : images)
		{
			String album = image.getParentFile().getName();
			String relativePath = "Pictures/" + album + "/";
			try (Cursor known = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.RELATIVE_PATH + " = ?",
					new String[] { image.getName(), relativePath }, null))
			{
				if (known.getCount() > 0)
					continue;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
			values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
			values.put(MediaStore.Images.Media.MIME_TYPE, MimeType(image));
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = resolver.openOutputStream(uri))
			{
				Files.copy(image.toPath(), out);
			}
			catch (IOException e)
			{
				throw new RuntimeException("Unable to copy " + image, e);
			}
			values.clear();
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
			resolver.update(uri, values, null, null);
		}
	}

	static String MimeType(File file)
	{
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		if (name.endsWith(".gif"))
			return "image/gif";
		if (name.endsWith(".webp"))
			return "image/webp";
		return null;
	}

	/**
	 * The GL thread's part: a new surface of a phone's screen size, then frames at the real
	 * elapsed time, with the UI thread's work run between them.
	 */
	public static void RunGLThread(GLSurfaceView.Renderer renderer, double seconds)
	{
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, SCREEN_WIDTH, SCREEN_HEIGHT);
		RunFrames(renderer, seconds);
	}

	public static void RunFrames(GLSurfaceView.Renderer renderer, double seconds)
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end)
		{
			renderer.onDrawFrame(null);
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(FRAME_MILLIS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
