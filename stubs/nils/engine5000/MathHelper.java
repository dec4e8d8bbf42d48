// Stand-in for the maker's 3D engine (nils.engine5000), which no registry serves: only what the app calls.
package nils.engine5000;

import javax.vecmath.Matrix4f;

public class MathHelper
{
	public static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * OpenGL takes matrices column by column.
	 */
	public static void ToColumnMajor(Matrix4f matrix, float[] out)
	{
		for (int col = 0; col < 4; col++)
			for (int row = 0; row < 4; row++)
				out[col * 4 + row] = matrix.getElement(row, col);
	}
}
