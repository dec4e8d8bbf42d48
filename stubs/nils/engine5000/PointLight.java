// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import javax.vecmath.Vector3f;

public class PointLight
{
	public Vector3f m_Position = new Vector3f();
	public float    m_Ambient  = 0.0f;
	public Vector3f m_Color    = new Vector3f(1.0f, 1.0f, 1.0f);
}
