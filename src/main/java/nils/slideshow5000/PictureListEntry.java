package nils.slideshow5000;

import nils.engine5000.CombinedModel;
import nils.engine5000.Texture;

/**
 * One picture on the table: the model that is drawn, the model that the physics moves, and the
 * rigid body between them.
 */
public class PictureListEntry
{
	public double        m_TimeShown      = 0;
	public int           m_BodyHandle     = 0;
	public CombinedModel m_Model          = null;
	public CombinedModel m_PhysicsModel   = null;
	public Texture       m_PictureTexture = null;
}
