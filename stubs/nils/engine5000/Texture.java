// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Texture
{
	public int m_Width  = 0;
	public int m_Height = 0;
	protected int m_Handle = 0;

	public void Create(Bitmap bitmap, boolean aClampToEdge, boolean aLinearFilter)
	{
		Upload(bitmap, aClampToEdge, aLinearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
	}

	public void CreateMipmapped(Bitmap bitmap, boolean aClampToEdge)
	{
		Upload(bitmap, aClampToEdge, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	}

	protected void Upload(Bitmap bitmap, boolean aClampToEdge, int minFilter)
	{
		m_Width  = bitmap.getWidth();
		m_Height = bitmap.getHeight();
		int[] handles = new int[1];
		GLES20.glGenTextures(1, handles, 0);
		m_Handle = handles[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Handle);
		int wrap = aClampToEdge ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public void Bind()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Handle);
	}

	public void ReleaseOpenGLHandle()
	{
		if (m_Handle != 0)
			GLES20.glDeleteTextures(1, new int[] { m_Handle }, 0);
		m_Handle = 0;
	}
}
