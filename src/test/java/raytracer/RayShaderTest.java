/*
 * Opens one 160x90 LWJGL display for the whole class, loads the shaders and camera uniforms the
 * way the program does, then drives the camera with real key presses sent by an AWT Robot. Every
 * test shares the static camera, the display and Shader.rayShader, so startPose resets the camera
 * before each test, and destroy frees the shaders before the display goes. The reload test
 * rewrites the shipped fragment shader on disk and writes the original bytes back in a finally
 * block, so the file is restored even when an assertion fails.
 */
package raytracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import raytracer.graphics.Shader;

/**
 * The render, camera and live-reload jobs, with the shipped res/shaders/rayShader.frag, joined as
 * RayTracer joins them.
 */
public class RayShaderTest {
	
	private static final int WIDTH = 160, HEIGHT = 90;
	private static Camera camera;
	private static Robot robot;
	
	@BeforeClass
	public static void start() throws Exception {
		Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
		Display.create();
		// The cast makes this float division, 160/90 ≈ 1.778; integer division would give 1.
		camera = new Camera(70, (float) WIDTH / HEIGHT, 0.02f, 1000);
		loadShaders();
		// Keys reach the window under the pointer.
		robot = new Robot();
		// Centres the pointer on the window: the display position plus half of 160x90, that is
		// plus (80, 45).
		robot.mouseMove(Display.getX() + WIDTH / 2, Display.getY() + HEIGHT / 2);
	}
	
	@AfterClass
	public static void destroy() {
		Shader.cleanUp();
		Display.destroy();
	}
	
	@Before
	public void startPose() {
		// All tests share one camera, so this clears the pose the previous test left and ticks
		// once at the origin with no rotation.
		camera.setPosition(0, 0, 0);
		camera.rotation.set(0, 0, 0);
		camera.update();
	}
	
	/** As RayTracer.loadShaders() does. */
	private static void loadShaders() {
		Shader.init();
		// Runs at start and again after each rewrite of the file; uniforms belong to a program, so
		// a new program needs the inverse projection and window size set again.
		camera.loadInvProjMatrToShader(Shader.rayShader);
		Shader.rayShader.setUniform2f("windowSize", WIDTH, HEIGHT);
	}
	
	@Test
	public void rendersTheScene() {
		assertNotNull(Shader.rayShader);
		assertFalse(Shader.lastCompileFailed);
		
		Shader.rayShader.enable();
		// Covers clip space from -1 to 1, so under default matrices every pixel of the viewport
		// runs the fragment shader.
		GL11.glRectf(-1, -1, 1, 1);
		// Three bytes per pixel for GL_RGB with unsigned bytes: 160 * 90 * 3 = 43200.
		ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 3);
		GL11.glReadPixels(0, 0, WIDTH, HEIGHT, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
		
		byte[] sky = new byte[3], sphere = new byte[3];
		// glReadPixels fills rows from the bottom, so the top row is 89; its middle pixel starts
		// at (89 * 160 + 80) * 3 = 42960.
		pixels.position(((HEIGHT - 1) * WIDTH + WIDTH / 2) * 3);
		pixels.get(sky);
		// The window centre, row 45 and column 80, starts at (45 * 160 + 80) * 3 = 21840.
		pixels.position((HEIGHT / 2 * WIDTH + WIDTH / 2) * 3);
		pixels.get(sphere);
		// Only checks that the two colours differ, not what they are.
		assertFalse(Arrays.equals(sky, sphere));
	}
	
	@Test
	public void keysMoveAndTurnTheCameraAndTheShaderFollows() throws Exception {
		hold(KeyEvent.VK_W, Keyboard.KEY_W);
		// With no yaw, W moves from the origin along -z and leaves x at 0.
		assertTrue(camera.position.z < 0);
		assertEquals(0f, camera.position.x, 1e-6f);
		
		hold(KeyEvent.VK_RIGHT, Keyboard.KEY_RIGHT);
		assertTrue(camera.rotation.y > 0);
		
		FloatBuffer uniform = BufferUtils.createFloatBuffer(16);
		// Reading the uniform back and matching with delta 0 shows that the camera ticks uploaded
		// the current position. The buffer holds 16 floats so it can be reused for the matrix.
		GL20.glGetUniform(Shader.rayShader.shaderID, Shader.rayShader.getUniformLocation("position"), uniform);
		assertArrayEquals(new float[] { camera.position.x, camera.position.y, camera.position.z },
				new float[] { uniform.get(0), uniform.get(1), uniform.get(2) }, 0f);
		
		float[] expected = new float[16], actual = new float[16];
		FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
		// store writes the matrix column-major, the order glGetUniform returns; flip then rewinds
		// the buffer so get reads from the start.
		camera.invViewMatr.store(matrix);
		matrix.flip();
		matrix.get(expected);
		GL20.glGetUniform(Shader.rayShader.shaderID, Shader.rayShader.getUniformLocation("invViewMatr"), uniform);
		// The earlier reads used absolute get(i), so this relative read still starts at index 0.
		uniform.get(actual);
		assertArrayEquals(expected, actual, 0f);
	}
	
	@Test
	public void pitchIsClampedAndMTogglesMouseLookOncePerPress() throws Exception {
		// Starts 0.01 below π/2 so that four ticks of the down arrow would pass it; delta 0
		// demands the pitch stop at exactly π/2.
		camera.rotation.x = (float) Math.PI / 2 - 0.01f;
		hold(KeyEvent.VK_DOWN, Keyboard.KEY_DOWN);
		assertEquals((float) Math.PI / 2, camera.rotation.x, 0f);
		
		// Two separate presses of four ticks each; ending on true and then false shows one toggle
		// per press, not one per tick.
		hold(KeyEvent.VK_M, Keyboard.KEY_M);
		assertTrue(camera.moveWithMouse);
		hold(KeyEvent.VK_M, Keyboard.KEY_M);
		assertFalse(camera.moveWithMouse);
	}
	
	@Test
	public void aBrokenEditKeepsTheLastProgramAndAGoodOneReplacesIt() throws Exception {
		Path file = Paths.get("res/shaders/rayShader.frag");
		byte[] shipped = Files.readAllBytes(file);
		Shader before = Shader.rayShader;
		try {
			// The missing semicolon after vec4(1.0) makes this shader fail to compile.
			Files.write(file, "#version 120\nvoid main() { gl_FragColor = vec4(1.0) }\n".getBytes());
			loadShaders();
			// A failed reload keeps the very same Shader object in place.
			assertSame(before, Shader.rayShader);
			assertTrue(Shader.lastCompileFailed);
			
			Files.write(file, shipped);
			loadShaders();
			assertNotSame(before, Shader.rayShader);
			assertFalse(Shader.lastCompileFailed);
			// Once a good program replaces it, the old program object no longer exists.
			assertFalse(GL20.glIsProgram(before.shaderID));
		}
		finally {
			Files.write(file, shipped);
		}
	}
	
	/**
	 * Presses a key with the robot, runs four ticks while it is down, then releases it. An even
	 * count of ticks, so a toggle that fired on every tick would end where it began.
	 */
	private static void hold(int awtKey, int lwjglKey) throws InterruptedException {
		robot.keyPress(awtKey);
		waitForKey(lwjglKey, true);
		for(int i = 0; i < 4; i++) {
			camera.update();
			Display.update();
		}
		robot.keyRelease(awtKey);
		waitForKey(lwjglKey, false);
		// One more tick runs with the key up, so the next hold starts after a tick that saw the
		// release.
		camera.update();
	}
	
	private static void waitForKey(int lwjglKey, boolean down) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about 2 s, pumping the display so LWJGL refreshes key
		// state; on timeout it returns quietly and leaves the failure to the assertions.
		for(int i = 0; i < 200 && Keyboard.isKeyDown(lwjglKey) != down; i++) {
			Thread.sleep(10);
			Display.update();
		}
	}
	
}
