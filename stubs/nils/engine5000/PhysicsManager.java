// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: the physics is
// handed to JBullet.
package nils.engine5000;

import android.app.Application;

import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.HashMap;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Rigid boxes under gravity, each known by an int handle. A mass of 0 makes a body static.
 */
public class PhysicsManager
{
	final static float GRAVITY = -9.81f;
	final static int   MAX_SUB_STEPS = 10;

	protected DiscreteDynamicsWorld       m_World;
	protected HashMap<Integer, RigidBody> m_Bodies = new HashMap<Integer, RigidBody>();
	protected int                         m_NextHandle = 1;

	/** This stand-in needs nothing of the application. */
	public PhysicsManager(Application application)
	{
	}

	public void CreatePhysicsWorld()
	{
		DefaultCollisionConfiguration configuration = new DefaultCollisionConfiguration();
		m_World = new DiscreteDynamicsWorld(new CollisionDispatcher(configuration), new DbvtBroadphase(),
				new SequentialImpulseConstraintSolver(), configuration);
		m_World.setGravity(new Vector3f(0, GRAVITY, 0));
	}

	/**
	 * The body is a box around shapeModel's parts, reaching as far from the model's origin as they
	 * do on each axis, and starts where transformModel stands.
	 */
	public int AddRigidBodyBB_Handle(Model shapeModel, Model transformModel, float mass)
	{
		Vector3f min = new Vector3f();
		Vector3f max = new Vector3f();
		shapeModel.GetLocalBounds(min, max);
		BoxShape shape = new BoxShape(new Vector3f(Math.max(-min.x, max.x), Math.max(-min.y, max.y), Math.max(-min.z, max.z)));
		Vector3f inertia = new Vector3f();
		if (mass != 0)
			shape.calculateLocalInertia(mass, inertia);
		DefaultMotionState motionState = new DefaultMotionState(new Transform(transformModel.GetObjectToWorldTransformReference()));
		RigidBody body = new RigidBody(new RigidBodyConstructionInfo(mass, motionState, shape, inertia));
		m_World.addRigidBody(body);
		m_Bodies.put(m_NextHandle, body);
		return m_NextHandle++;
	}

	public void UpdateSimulation(double seconds)
	{
		m_World.stepSimulation((float) seconds, MAX_SUB_STEPS);
	}

	public void GetUpdatedRigidBodyTransform_Handle(int handle, Matrix4f transform)
	{
		Transform worldTransform = new Transform();
		m_Bodies.get(handle).getMotionState().getWorldTransform(worldTransform);
		worldTransform.getMatrix(transform);
	}

	public void applyCentralImpulse(int handle, Vector3f impulse)
	{
		RigidBody body = m_Bodies.get(handle);
		body.activate();
		body.applyCentralImpulse(impulse);
	}

	public void applyTorqueImpulse(int handle, Vector3f torque)
	{
		RigidBody body = m_Bodies.get(handle);
		body.activate();
		body.applyTorqueImpulse(torque);
	}

	public void RemoveRigidBody_Handle(int handle)
	{
		RigidBody body = m_Bodies.remove(handle);
		if (body != null)
			m_World.removeRigidBody(body);
	}

	public void StopAndCleanup()
	{
		for (RigidBody body : m_Bodies.values())
			m_World.removeRigidBody(body);
		m_Bodies.clear();
		m_World.destroy();
	}
}
