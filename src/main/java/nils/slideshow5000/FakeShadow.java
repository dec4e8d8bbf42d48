package nils.slideshow5000;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import nils.engine5000.Camera;
import nils.engine5000.CombinedModel;
import nils.engine5000.MathHelper;
import nils.engine5000.PointLight;
import nils.engine5000.Shader;
import nils.engine5000.ShaderCache;
import nils.engine5000.Texture;

/**
 * A picture's shadow: its outline cast from the point light onto the table, drawn as one quad
 * with the shadow texture.
 */
public class FakeShadow
{
	// position and texture coordinate: 5 floats per corner
	final static int FLOATS_PER_VERTEX = 5;

	protected Texture     m_ShadowTexture;
	protected Shader      m_Shader;
	protected float[]     m_Vertices = new float[4 * FLOATS_PER_VERTEX];
	protected boolean     m_bValid = false;
	protected FloatBuffer m_VertexBuffer;
	protected ShortBuffer m_IndexBuffer;

	public FakeShadow(Texture shadowTexture, Context context, ShaderCache shaderCache)
	{
		m_ShadowTexture = shadowTexture;
		m_Shader = new Shader(R.raw.ubershader_vs, R.raw.texture_ps, context, shaderCache);
		m_VertexBuffer = ByteBuffer.allocateDirect(m_Vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		short[] indices = { 0, 1, 2, 2, 3, 0 };
		m_IndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		m_IndexBuffer.put(indices).position(0);
	}

	/**
	 * Projects the corners of the picture's outline (shapeModel's box, seen from above, placed
	 * where transformModel stands) from the light onto the plane y = heightOffset. A corner at or
	 * above the light casts no shadow, and then none is drawn.
	 */
	public void CalculateFakeShadowVertices(Vector3f lightPosition, CombinedModel shapeModel, CombinedModel transformModel, float heightOffset)
	{
		Vector3f min = new Vector3f();
		Vector3f max = new Vector3f();
		shapeModel.GetLocalBounds(min, max);
		Matrix4f toWorld = transformModel.GetObjectToWorldTransformReference();
		// counter-clockwise seen from above, so culling keeps it
		float[][] outline = { { min.x, min.z }, { min.x, max.z }, { max.x, max.z }, { max.x, min.z } };

		m_bValid = true;
		Point3f corner = new Point3f();
		for (int i = 0; i < 4; i++)
		{
			corner.set(outline[i][0], 0, outline[i][1]);
			toWorld.transform(corner);
			if (corner.y >= lightPosition.y)
				m_bValid = false;
			// along the ray from the light through the corner, to where it meets the plane
			float t = (lightPosition.y - heightOffset) / (lightPosition.y - corner.y);
			int v = i * FLOATS_PER_VERTEX;
			m_Vertices[v]     = lightPosition.x + (corner.x - lightPosition.x) * t;
			m_Vertices[v + 1] = heightOffset;
			m_Vertices[v + 2] = lightPosition.z + (corner.z - lightPosition.z) * t;
			m_Vertices[v + 3] = (i >= 2) ? 1 : 0;
			m_Vertices[v + 4] = (i == 1 || i == 2) ? 1 : 0;
		}
		m_VertexBuffer.position(0);
		m_VertexBuffer.put(m_Vertices).position(0);
	}

	public void RenderFakeShadow(Camera camera, PointLight light)
	{
		if (!m_bValid)
			return;
		int program = m_Shader.get_program();
		GLES20.glUseProgram(program);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// the vertices are in world space already
		float[] matrix = new float[16];
		Matrix4f transform = new Matrix4f();
		camera.GetViewProjection(transform);
		MathHelper.ToColumnMajor(transform, matrix);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, matrix, 0);
		transform.setIdentity();
		MathHelper.ToColumnMajor(transform, matrix);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModelMatrix"), 1, false, matrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		m_ShadowTexture.Bind();
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture1"), 0);

		int position = GLES20.glGetAttribLocation(program, "aPosition");
		m_VertexBuffer.position(0);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, m_VertexBuffer);
		GLES20.glEnableVertexAttribArray(position);
		int textureCoord = GLES20.glGetAttribLocation(program, "textureCoord");
		m_VertexBuffer.position(3);
		GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, m_VertexBuffer);
		GLES20.glEnableVertexAttribArray(textureCoord);
		GLES20.glVertexAttrib3f(GLES20.glGetAttribLocation(program, "aNormal"), 0, 1, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, m_IndexBuffer);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
