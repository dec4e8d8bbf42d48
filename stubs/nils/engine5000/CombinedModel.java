// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import java.util.ArrayList;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

/**
 * Parts placed relative to the combined model, which moves them as one.
 */
public class CombinedModel extends Model
{
	protected BaseModel[] m_Models;

	public CombinedModel(BaseModel[] models)
	{
		super();
		m_Models = models;
	}

	public BaseModel[] GetModelListReference()
	{
		return m_Models;
	}

	@Override
	protected void AddCorners(Matrix4f transform, ArrayList<Point3f> corners)
	{
		Matrix4f partTransform = new Matrix4f();
		for (BaseModel part : m_Models)
		{
			partTransform.mul(transform, part.GetObjectToWorldTransformReference());
			part.AddCorners(partTransform, corners);
		}
	}

	@Override
	public void Render(Camera camera, PointLight light, Matrix4f parentTransform)
	{
		Matrix4f modelToWorld = new Matrix4f(m_ObjectToWorld);
		if (parentTransform != null)
			modelToWorld.mul(parentTransform, m_ObjectToWorld);
		for (BaseModel part : m_Models)
			part.Render(camera, light, modelToWorld);
	}
}
