/*
 * Checks MathUtil's modulo, clamp and floor rules. It also checks that projectionMatrix and
 * viewMatrix overwrite every entry of a matrix passed in, and that a yaw of π/2 turns forward to
 * +x.
 */
package raytracer.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

import raytracer.Camera;

public class MathUtilTest {
	
	@Test
	public void rulesTheCommentsState() {
		// Java's % gives -7 % 3 = -1; adding 3 gives 2.
		assertEquals(2, MathUtil.superMod(-7, 3));
		// A tiny negative remainder plus m rounds to m, which is reset to 0.
		assertEquals(0f, MathUtil.superMod(-1e-9f, 1f), 0f);
		assertEquals(0.0, MathUtil.superMod(-1e-17, 1.0), 0.0);
		
		assertEquals(0f, MathUtil.clamp(-3f, 0f, 1f), 0f);
		assertEquals(1f, MathUtil.clamp(3f, 0f, 1f), 0f);
		
		Vector3f v = new Vector3f(-0.5f, 1.5f, -2f);
		MathUtil.floorAll(v);
		assertEquals(new Vector3f(-1f, 1f, -2f), v);
	}
	
	@Test
	public void matricesResetWhatIsPassedInAndYawTurnsForwardToPlusX() {
		Matrix4f used = new Matrix4f();
		used.m01 = 5;
		used.m30 = 3;
		// The reused matrix has stray values in m01 and m30; it must come out equal to a freshly
		// made one.
		assertEquals(MathUtil.projectionMatrix(70, 16f / 9f, 0.02f, 1000, null).toString(),
				MathUtil.projectionMatrix(70, 16f / 9f, 0.02f, 1000, used).toString());
		
		Camera camera = new Camera(70, 16f / 9f, 0.02f, 1000);
		camera.rotation.y = (float) Math.PI / 2;
		// The matrix is dirtied again so viewMatrix must also reset it.
		used.m01 = 5;
		assertEquals(MathUtil.viewMatrix(camera, null).toString(), MathUtil.viewMatrix(camera, used).toString());
		
		// Inverting the view matrix maps the view-space forward direction (0, 0, -1) to world
		// space; w = 0 keeps translation out. At yaw π/2 it points along +x.
		Vector4f forward = Matrix4f.transform(Matrix4f.invert(used, null), new Vector4f(0, 0, -1, 0), null);
		assertEquals(1f, forward.x, 1e-6f);
		assertEquals(0f, forward.y, 1e-6f);
		assertEquals(0f, forward.z, 1e-6f);
	}
	
}
