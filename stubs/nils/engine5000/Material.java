// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.content.Context;
import android.opengl.GLES20;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

import nils.slideshow5000.R;

public class Material
{
	public Texture m_Texture          = null;
	public boolean m_bUseTexture      = false;
	public boolean m_bUseVertexColors = false;
	public boolean m_bHasSpecular     = false;
	public boolean m_bLit             = true;
	protected Shader m_Shader         = null;

	/**
	 * Picks the shader from the material's flags: unlit without lights, else diffuse, with a
	 * highlight when the material has specular.
	 */
	public void InitShader(Context context, int numLights, ShaderCache cache)
	{
		int fragmentShader = R.raw.texture_ps;
		if (m_bLit && numLights > 0)
			fragmentShader = m_bHasSpecular ? R.raw.texture_lambert_phong_ps : R.raw.texture_lambert_ps;
		m_Shader = new Shader(R.raw.ubershader_vs, fragmentShader, context, cache);
	}

	public void SetShader(Shader shader)
	{
		m_Shader = shader;
	}

	public Shader GetShaderReference()
	{
		return m_Shader;
	}

	/**
	 * Makes the shader current and sets its uniforms; gives the program, or 0 without a shader.
	 */
	int Apply(Camera camera, PointLight light, Matrix4f modelToWorld)
	{
		if (m_Shader == null)
			return 0;
		int program = m_Shader.get_program();
		GLES20.glUseProgram(program);

		float[] matrix = new float[16];
		Matrix4f transform = new Matrix4f();
		camera.GetViewProjection(transform);
		transform.mul(modelToWorld);
		MathHelper.ToColumnMajor(transform, matrix);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, matrix, 0);
		MathHelper.ToColumnMajor(modelToWorld, matrix);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModelMatrix"), 1, false, matrix, 0);

		Vector3f eye = new Vector3f();
		camera.GetPosition(eye);
		GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uEyePos"), eye.x, eye.y, eye.z);
		if (light != null)
		{
			GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uLightPos"), light.m_Position.x, light.m_Position.y, light.m_Position.z);
			GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uLightColor"), light.m_Color.x, light.m_Color.y, light.m_Color.z);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAmbient"), light.m_Ambient);
		}
		if (m_bUseTexture && m_Texture != null)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			m_Texture.Bind();
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture1"), 0);
		}
		return program;
	}
}
