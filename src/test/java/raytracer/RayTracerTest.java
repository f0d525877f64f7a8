/*
 * Runs RayTracer's main in a child JVM under xvfb-run with GLX turned off, so no GL context can be
 * made. The test checks that the program exits with status 1 after printing an LWJGLException, and
 * that no uncaught exception reaches the main thread.
 */
package raytracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The start, run as its own program. */
public class RayTracerTest {
	
	@Test
	public void startEndsOnTheDisplayErrorWhenNoGLContextCanBeMade() throws Exception {
		// An X server without GLX: the display can't be created.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// -a picks a free display number; -s passes server options: a 640x480 24-bit screen, with
		// "-extension GLX" turning GLX off.
		Process p = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 640x480x24 -extension GLX",
				java, "-cp", System.getProperty("java.class.path"), "raytracer.RayTracer")
				.redirectErrorStream(true).start();
		// waitFor returns false when 60 seconds pass first.
		assertTrue("the program did not end", p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		
		assertEquals(out, 1, p.exitValue());
		assertTrue(out, out.contains("LWJGLException"));
		assertFalse(out, out.contains("Exception in thread \"main\""));
	}
	
}
