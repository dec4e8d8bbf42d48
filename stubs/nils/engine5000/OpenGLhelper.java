// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.opengl.GLES20;
import android.util.Log;

public class OpenGLhelper
{
	public static String m_Vendor;
	public static String m_Renderer;
	public static String m_Version;

	/**
	 * Reads every pending GL error; each is logged when aLog is set, and the first one is thrown as
	 * a RuntimeException when aThrow is set.
	 */
	public static void checkGlError(String operation, boolean aLog, boolean aThrow)
	{
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			if (aLog)
				Log.e("Engine5000", String.format("%s: glError %d", operation, error));
			if (aThrow)
				throw new RuntimeException(String.format("%s: glError %d", operation, error));
		}
	}

	public static void FillVendorInfo()
	{
		m_Vendor = GLES20.glGetString(GLES20.GL_VENDOR);
		m_Renderer = GLES20.glGetString(GLES20.GL_RENDERER);
		m_Version = GLES20.glGetString(GLES20.GL_VERSION);
		Log.i("Engine5000", String.format("GL vendor '%s', renderer '%s', version '%s'", m_Vendor, m_Renderer, m_Version));
	}
}
