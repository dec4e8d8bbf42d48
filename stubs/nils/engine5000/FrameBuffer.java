// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.opengl.GLES20;

/**
 * An off-screen colour texture, with an optional depth buffer, to render into and then draw from.
 */
public class FrameBuffer
{
	protected int m_FrameBuffer  = 0;
	protected int m_Texture      = 0;
	protected int m_DepthBuffer  = 0;

	public void Init(int width, int height, boolean aDepth, boolean aLinearFilter, boolean a16Bits)
	{
		int[] handle = new int[1];
		GLES20.glGenFramebuffers(1, handle, 0);
		m_FrameBuffer = handle[0];
		GLES20.glGenTextures(1, handle, 0);
		m_Texture = handle[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture);
		int filter = aLinearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (a16Bits)
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
		else
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, m_Texture, 0);
		if (aDepth)
		{
			GLES20.glGenRenderbuffers(1, handle, 0);
			m_DepthBuffer = handle[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_DepthBuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, m_DepthBuffer);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public void StartRenderingToMe()
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBuffer);
	}

	public void StopRenderingToMe()
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public void BindAsTexture()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture);
	}

	public void FreeOpenGLHandles()
	{
		GLES20.glDeleteFramebuffers(1, new int[] { m_FrameBuffer }, 0);
		GLES20.glDeleteTextures(1, new int[] { m_Texture }, 0);
		if (m_DepthBuffer != 0)
			GLES20.glDeleteRenderbuffers(1, new int[] { m_DepthBuffer }, 0);
		m_FrameBuffer = m_Texture = m_DepthBuffer = 0;
	}
}
