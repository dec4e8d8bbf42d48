// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Looks along its local -Z axis, with +Y up, from its position.
 */
public class Camera
{
	protected Matrix4f m_Projection = new Matrix4f();
	protected Matrix3f m_Rotation   = new Matrix3f();
	protected Vector3f m_Position   = new Vector3f();

	public Camera()
	{
		m_Projection.setIdentity();
		m_Rotation.setIdentity();
	}

	public void CreatePerspectiveProjectionFOVX(float fovXDegrees, float aspectRatio, float near, float far)
	{
		float tanHalfX = (float) Math.tan(Math.toRadians(fovXDegrees) / 2.0);
		float tanHalfY = tanHalfX / aspectRatio;
		m_Projection.setZero();
		m_Projection.m00 = 1.0f / tanHalfX;
		m_Projection.m11 = 1.0f / tanHalfY;
		m_Projection.m22 = (far + near) / (near - far);
		m_Projection.m23 = 2.0f * far * near / (near - far);
		m_Projection.m32 = -1.0f;
	}

	public void SetRotationFromEulerAngles(float x, float y, float z)
	{
		Model.EulerToMatrix(x, y, z, m_Rotation);
	}

	public void SetPosition(Vector3f position)
	{
		m_Position.set(position);
	}

	public void GetPosition(Vector3f position)
	{
		position.set(m_Position);
	}

	/**
	 * Projection times the world-to-camera transform.
	 */
	public void GetViewProjection(Matrix4f result)
	{
		Matrix4f cameraToWorld = new Matrix4f(m_Rotation, m_Position, 1.0f);
		result.invert(cameraToWorld);
		result.mul(m_Projection, result);
	}
}
