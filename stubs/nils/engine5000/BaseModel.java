// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A box centred on its position, drawn with its material.
 */
public class BaseModel extends Model
{
	// position, normal and texture coordinate: 8 floats per vertex
	final static int FLOATS_PER_VERTEX = 8;

	protected Vector3f    m_HalfExtents;
	protected Material    m_Material;
	protected FloatBuffer m_Vertices;
	protected ShortBuffer m_Indices;

	/**
	 * The texture repeats uScale times across each face and vScale times down it. The material is
	 * shared when one is given, else a new one is made.
	 */
	public static BaseModel CreateBox(float width, float height, float depth, float uScale, float vScale, Material material)
	{
		BaseModel box = new BaseModel();
		box.m_HalfExtents = new Vector3f(width / 2, height / 2, depth / 2);
		box.m_Material = (material != null) ? material : new Material();

		// each face: its normal, and the two axes its corners step along
		float[][] faces = {
				{ 1, 0, 0,  0, 0, -1,  0, 1, 0 }, { -1, 0, 0,  0, 0, 1,  0, 1, 0 },
				{ 0, 1, 0,  1, 0, 0,  0, 0, -1 }, { 0, -1, 0,  1, 0, 0,  0, 0, 1 },
				{ 0, 0, 1,  1, 0, 0,  0, 1, 0 }, { 0, 0, -1,  -1, 0, 0,  0, 1, 0 } };
		float[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		float[] vertices = new float[6 * 4 * FLOATS_PER_VERTEX];
		short[] indices = new short[6 * 6];
		int v = 0;
		for (int f = 0; f < 6; f++)
		{
			float[] n = faces[f];
			for (int c = 0; c < 4; c++)
			{
				float s = corners[c][0], t = corners[c][1];
				vertices[v++] = (n[0] + s * n[3] + t * n[6]) * box.m_HalfExtents.x;
				vertices[v++] = (n[1] + s * n[4] + t * n[7]) * box.m_HalfExtents.y;
				vertices[v++] = (n[2] + s * n[5] + t * n[8]) * box.m_HalfExtents.z;
				vertices[v++] = n[0];
				vertices[v++] = n[1];
				vertices[v++] = n[2];
				vertices[v++] = (s + 1) / 2 * uScale;
				vertices[v++] = (1 - t) / 2 * vScale;
			}
			short[] quad = { 0, 1, 2, 2, 3, 0 };
			for (int i = 0; i < 6; i++)
				indices[f * 6 + i] = (short) (f * 4 + quad[i]);
		}
		box.m_Vertices = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		box.m_Vertices.put(vertices).position(0);
		box.m_Indices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		box.m_Indices.put(indices).position(0);
		return box;
	}

	public Material GetMaterialReference()
	{
		return m_Material;
	}

	@Override
	protected void AddCorners(Matrix4f transform, ArrayList<Point3f> corners)
	{
		for (int i = 0; i < 8; i++)
		{
			Point3f p = new Point3f(
					(i & 1) == 0 ? -m_HalfExtents.x : m_HalfExtents.x,
					(i & 2) == 0 ? -m_HalfExtents.y : m_HalfExtents.y,
					(i & 4) == 0 ? -m_HalfExtents.z : m_HalfExtents.z);
			transform.transform(p);
			corners.add(p);
		}
	}

	@Override
	public void Render(Camera camera, PointLight light, Matrix4f parentTransform)
	{
		Matrix4f modelToWorld = new Matrix4f(m_ObjectToWorld);
		if (parentTransform != null)
			modelToWorld.mul(parentTransform, m_ObjectToWorld);
		int program = m_Material.Apply(camera, light, modelToWorld);
		if (program == 0)
			return;

		int stride = FLOATS_PER_VERTEX * 4;
		String[] attributes = { "aPosition", "aNormal", "textureCoord" };
		int[] sizes = { 3, 3, 2 };
		int offset = 0;
		for (int a = 0; a < attributes.length; a++)
		{
			int location = GLES20.glGetAttribLocation(program, attributes[a]);
			m_Vertices.position(offset);
			offset += sizes[a];
			if (location < 0)
				continue;
			GLES20.glVertexAttribPointer(location, sizes[a], GLES20.GL_FLOAT, false, stride, m_Vertices);
			GLES20.glEnableVertexAttribArray(location);
		}
		m_Vertices.position(0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, m_Indices.capacity(), GLES20.GL_UNSIGNED_SHORT, m_Indices);
	}
}
