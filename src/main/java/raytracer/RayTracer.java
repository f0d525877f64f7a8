package raytracer;

import java.net.URL;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import raytracer.graphics.Shader;

public class RayTracer {

	public final int width, height;
	private Camera camera;
	
	private RayTracer(int width, int height) {
		this.width = width;
		this.height = height;
		
		// The display and GL context must exist before any shader is compiled or given uniforms.
		initGL();
		
		this.camera = new Camera(70, (float) width / height, 0.02f, 1000);
		
		loadShaders();
		
	}
	
	private void loadShaders() {
		Shader.init();
		// rayShader stays null until a first compile succeeds. Each reload makes a new program
		// with unset uniforms, so these values are sent again.
		if(Shader.rayShader != null) {
			camera.loadInvProjMatrToShader(Shader.rayShader);
			Shader.rayShader.setUniform2f("windowSize", this.width, this.height);
		}
	}
	
	private void tick() {
		camera.update();
	}
	
	private void render() {
		if(Shader.rayShader != null) {
			Shader.rayShader.enable();
			// The rectangle covers the viewport from -1 to 1, so the fragment shader runs once for
			// every pixel.
			GL11.glRectf(-1, -1, 1, 1);
		}
	}
	
	private void loop() {
		
		/*
		 *		Main loop for the raytracer
		 *	Reloads the shaders every 300 ticks and executes ticks
		 *	until the window is closed.
		 */
		
		//Time variables (for syncing)
		long currentTime; 
		long prevTime = System.nanoTime();
		long realPrevTime = prevTime; //for frame time (ms)
		long realDeltaTime = 0; 
		
		int ticks = 0;
		int frames = 0;
		int fps = 0;
		int error;
		
		int i;
		int delta;
		
		
		/**
		 * Main loop
		 * 
		 */
		while(!Display.isCloseRequested()) {
			
			//Check if it's time for a tick (60 tps, tick = 1/60 sec)
			currentTime = System.nanoTime();
			// Whole ticks due at 60 per second: 0.05 s elapsed gives 3 ticks. The leftover
			// fraction carries over because prevTime advances per tick, not to now.
			delta = (int) ((currentTime - prevTime) * 1.0e-9 * 60);
			realPrevTime = currentTime;
			for(i = 0; i < delta; i++) {
				
				// Because ticks starts at 0, shaders reload on the first tick and then every 300
				// ticks, which is 5 seconds.
				if(ticks % 300 == 0) {
					loadShaders();
				}
				
				tick();
				ticks++;
				
				// fps is the number of frames drawn during the last 60 ticks.
				if(ticks % 60 == 0) {
					fps = frames;
					frames = 0;
				}
				
				prevTime += 1000000000d / 60d;
				
			}
			
			
			if(Shader.rayShader != null) {
				Shader.rayShader.setUniform1f("time", ticks / 60.0f);
			}
			
			//Render the scene
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			
			render();
			
			//Check GL errors
			error = GL11.glGetError();
			if(error != 0) {
				System.out.println("OpenGL error: " + error);
			}
			
			//Get info
			String debugInfo = "    P: ("+camera.position.x+", "+camera.position.y+", "+camera.position.z+")    R: ("+(float)(camera.rotation.x*180f/Math.PI)+", "+(float)(camera.rotation.y*180f/Math.PI)+", "+(float)(camera.rotation.z*180f/Math.PI)+")" + ( Shader.lastCompileFailed ? "  [Shader failed to compile]" : "" );
			
			//Swap buffers
			Display.update();
			realDeltaTime = System.nanoTime() - realPrevTime;
			
			//Set display title to current FPS
			frames++;
			// Frame times under 10 ms are zero-padded, so 7 ms shows as "07".
			Display.setTitle(fps + " fps   ms: " + ((int)(realDeltaTime*1.0e-6) < 10  ? "0" : "") + ((int)(realDeltaTime*1.0e-6)) + debugInfo);
		
			//Sync
			Display.sync(60);
		}
		
	}
	
	private void initGL() {
		try {
			
			Display.setDisplayMode(new DisplayMode(width, height));
			
			Display.create();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a display there is no GL context for the calls below: end the program here.
			System.exit(1);
		}
		
		//OpenGL init calls
		GL11.glClearColor(0f, 0f, 0f, 1f);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
	}
	
	
	public static void destroy() {
		Display.destroy();
	}
	
	
	public static void main(String[] args) {
		
		// Pick the native library folder for the current platform
		String platform = System.getProperty("os.name").toLowerCase();
		// Any OS name not matched here gets the linux native folder.
		if(platform.contains("win")) platform = "windows";
		else if(platform.contains("mac")) platform = "macosx";
		else if(platform.contains("sol")) platform = "solaris";
		else platform = "linux";
		
		// If the folder is not found on the classpath, the library path property is left unset.
		URL nativeDir = RayTracer.class.getResource("/native/" + platform);
		String url = null;
		if(nativeDir != null && (url = nativeDir.getPath()) != null) {
			System.setProperty("org.lwjgl.librarypath", url);
		}
		
		RayTracer rt = new RayTracer(1280, 720);
		
		rt.loop();
		
		destroy();
	}

}
