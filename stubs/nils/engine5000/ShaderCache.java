// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Compiles each raw GLSL resource once and hands the same shader object to every program.
 */
public class ShaderCache
{
	protected HashMap<Integer, Integer> m_Shaders = new HashMap<Integer, Integer>();

	public int GetCompiledShader(int type, int rawId, Context context)
	{
		Integer shader = m_Shaders.get(rawId);
		if (shader != null)
			return shader;

		String source;
		try (InputStream in = context.getResources().openRawResource(rawId))
		{
			source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to read shader source", e);
		}
		int handle = GLES20.glCreateShader(type);
		GLES20.glShaderSource(handle, source);
		GLES20.glCompileShader(handle);
		int[] status = new int[1];
		GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			Log.e("Engine5000", "Shader compile failed: " + GLES20.glGetShaderInfoLog(handle));
		m_Shaders.put(rawId, handle);
		return handle;
	}

	public void ReleaseOpenGLResources()
	{
		for (int handle : m_Shaders.values())
			GLES20.glDeleteShader(handle);
		m_Shaders.clear();
	}
}
