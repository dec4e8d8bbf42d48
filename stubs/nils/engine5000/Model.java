// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import java.util.ArrayList;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * What a single box and a combination of boxes share: a place in the world, and the corners of
 * the boxes that make up the model.
 */
public abstract class Model
{
	protected Matrix4f m_ObjectToWorld = new Matrix4f();

	public Model()
	{
		m_ObjectToWorld.setIdentity();
	}

	/**
	 * Adds the corners of the model's boxes, given in the model's own space, mapped by transform.
	 */
	protected abstract void AddCorners(Matrix4f transform, ArrayList<Point3f> corners);

	public abstract void Render(Camera camera, PointLight light, Matrix4f parentTransform);

	public void SetPosition(Vector3f position)
	{
		m_ObjectToWorld.setTranslation(position);
	}

	public void GetPosition(Vector3f position)
	{
		m_ObjectToWorld.get(position);
	}

	public void GetOrientation(Matrix3f orientation)
	{
		m_ObjectToWorld.getRotationScale(orientation);
	}

	public void SetRotationMatrix(Matrix3f orientation)
	{
		m_ObjectToWorld.setRotationScale(orientation);
	}

	public void SetRotationFromEulerAngles(float x, float y, float z)
	{
		Matrix3f rotation = new Matrix3f();
		EulerToMatrix(x, y, z, rotation);
		m_ObjectToWorld.setRotationScale(rotation);
	}

	public Matrix4f GetObjectToWorldTransformReference()
	{
		return m_ObjectToWorld;
	}

	/**
	 * The box in the model's own space that holds all its parts.
	 */
	public void GetLocalBounds(Vector3f min, Vector3f max)
	{
		Matrix4f identity = new Matrix4f();
		identity.setIdentity();
		ArrayList<Point3f> corners = new ArrayList<Point3f>();
		AddCorners(identity, corners);
		min.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		max.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (Point3f p : corners)
		{
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
	}

	/**
	 * False only when every corner lies outside the same plane of the camera's view frustum.
	 */
	public boolean isVisible(Camera camera)
	{
		Matrix4f toClip = new Matrix4f();
		camera.GetViewProjection(toClip);
		ArrayList<Point3f> corners = new ArrayList<Point3f>();
		AddCorners(m_ObjectToWorld, corners);
		// per plane (-x, +x, -y, +y, -z, +z): how many corners lie beyond it
		int[] outside = new int[6];
		Vector4f clip = new Vector4f();
		for (Point3f p : corners)
		{
			clip.set(p.x, p.y, p.z, 1.0f);
			toClip.transform(clip);
			float[] c = { clip.x, clip.y, clip.z };
			for (int axis = 0; axis < 3; axis++)
			{
				if (c[axis] < -clip.w)
					outside[axis * 2]++;
				if (c[axis] > clip.w)
					outside[axis * 2 + 1]++;
			}
		}
		for (int plane = 0; plane < 6; plane++)
			if (outside[plane] == corners.size())
				return false;
		return true;
	}

	/**
	 * Rotates about X first, then Y, then Z.
	 */
	static void EulerToMatrix(float x, float y, float z, Matrix3f result)
	{
		Matrix3f rotation = new Matrix3f();
		result.rotZ(z);
		rotation.rotY(y);
		result.mul(rotation);
		rotation.rotX(x);
		result.mul(rotation);
	}
}
