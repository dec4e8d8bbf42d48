// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public class Shader
{
	protected int m_Program = 0;

	public Shader(int vertexRawId, int fragmentRawId, Context context, ShaderCache cache)
	{
		m_Program = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_Program, cache.GetCompiledShader(GLES20.GL_VERTEX_SHADER, vertexRawId, context));
		GLES20.glAttachShader(m_Program, cache.GetCompiledShader(GLES20.GL_FRAGMENT_SHADER, fragmentRawId, context));
		GLES20.glLinkProgram(m_Program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(m_Program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
			Log.e("Engine5000", "Program link failed: " + GLES20.glGetProgramInfoLog(m_Program));
	}

	public int get_program()
	{
		return m_Program;
	}

	public void FreeOpenGLHandles()
	{
		if (m_Program != 0)
			GLES20.glDeleteProgram(m_Program);
		m_Program = 0;
	}
}
