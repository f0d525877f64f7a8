/*
 * Creates a 64x64 display for the class, then builds one program from the test resource files with
 * the attributes a and b. It checks the link status, the attribute order, the registry seen
 * through forEachShader, and that cleanUp empties that registry.
 */
package raytracer.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class ShaderTest {
	
	@BeforeClass
	public static void createDisplay() throws LWJGLException {
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
	}
	
	@AfterClass
	public static void destroyDisplay() {
		Shader.cleanUp();
		Display.destroy();
	}
	
	@Test
	public void programFromFilesBindsAttributesInOrderAndIsRegistered() {
		Shader shader = new Shader("src/test/resources/test.vert", "src/test/resources/test.frag",
				new String[] { "a", "b" });
		assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(shader.shaderID, GL20.GL_LINK_STATUS));
		// The position in the names array sets the location: "a" gets 0 and "b" gets 1.
		assertEquals(0, shader.getAttribLocation("a"));
		assertEquals(1, shader.getAttribLocation("b"));
		
		List<Shader> visited = new ArrayList<Shader>();
		Shader.forEachShader(visited::add);
		assertEquals(Arrays.asList(shader), visited);
		
		// Setting a uniform the program lacks must leave no GL error behind.
		shader.setUniform1f("notInTheProgram", 1f);
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
		
		// After this the registry is empty, so the cleanUp in destroyDisplay runs on nothing.
		Shader.cleanUp();
		visited.clear();
		Shader.forEachShader(visited::add);
		assertTrue(visited.isEmpty());
	}
	
}
