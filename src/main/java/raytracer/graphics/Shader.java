/*
 * Wraps GL shader programs: a static list of every constructed Shader, per-program caches of
 * uniform and attribute locations, uniform setters, and helpers that read, compile and link stages
 * from files. init builds the ray shader through ShaderBuilder. It deletes all registered programs
 * and swaps in the new one only when loading reported no error. On failure the previous rayShader
 * stays in use and lastCompileFailed is set. Uniform setters write to whichever program is in use,
 * so callers enable the shader first, as forEachShader does.
 */
package raytracer.graphics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Matrix4f;

import raytracer.RayTracer;

public class Shader {
	
	/**
	 * Both constructors add to this list; cleanUp deletes every program in it and empties it, so a
	 * Shader kept elsewhere then refers to a deleted program.
	 */
	private static final ArrayList<Shader> shaders = new ArrayList<Shader>();
	
	public static Shader rayShader;
	public static boolean lastCompileFailed = false;
	
	public static void init() {
		ShaderBuilder rayShaderBuilder = ShaderBuilder.start("rayShader").load("frag");
		
		// cleanUp runs only on success, so a broken reload keeps the old program running.
		if(!rayShaderBuilder.hasError()) {
			cleanUp();
			rayShader = rayShaderBuilder.attatchAll().linkAndFinish();
			lastCompileFailed = false;
		}
		else {
			lastCompileFailed = true;
		}
	}
	
	/**
	 * One 16-float scratch buffer is shared by all shaders and reset after each upload, so matrix
	 * uploads must not interleave.
	 */
	private static FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
	/**
	 * Lookups that return -1 are cached too, so a missing name costs only one GL query.
	 */
	private HashMap<String, Integer> uniformLocations = new HashMap<String, Integer>();
	private HashMap<String, Integer> attributeLocations = new HashMap<String, Integer>();
	
	public final int shaderID;
	
	Shader(int id) {
		shaderID = id;
		shaders.add(this);
	}
	
	/**
	 * Paths are relative to the working directory: "rayShader" reads res/shaders/rayShader.vert
	 * and .frag.
	 */
	public Shader(String name, String... attributeBinds) {
		this("res/shaders/" + name + ".vert", "res/shaders/" + name + ".frag", attributeBinds);
	}
	
	/**
	 * The program is created before load because load attaches and links into shaderID.
	 */
	public Shader(String vertPath, String fragPath, String... attributeBinds) {
		shaderID = GL20.glCreateProgram();
		load(vertPath, fragPath, attributeBinds);
		shaders.add(this);
	}
	
	public int getUniformLocation(String name) {
		Integer loc = uniformLocations.get(name);
		if(loc == null) {
			loc = GL20.glGetUniformLocation(shaderID, name);
			uniformLocations.put(name, loc);
		}
		return loc;
	}
	
	public int getAttribLocation(String name) {
		Integer loc = attributeLocations.get(name);
		if(loc == null) {
			loc = GL20.glGetAttribLocation(shaderID, name);
			attributeLocations.put(name, loc);
		}
		return loc;
	}
	
	public void bindAttribute(int loc, String name) {
		GL20.glBindAttribLocation(shaderID, loc, name);
	}
	
	public void setUniform1i(String name, int a) {
		int loc = getUniformLocation(name);
		// GL returns -1 for names the linked program lacks, and the value is then silently
		// skipped.
		if(loc == -1) return;
		GL20.glUniform1i(loc, a);
	}
	
	public void setUniform1f(String name, float a) {
		int loc = getUniformLocation(name);
		if(loc == -1) return;
		GL20.glUniform1f(loc, a);
	}
	
	public void setUniform2f(String name, float a, float b) {
		int loc = getUniformLocation(name);
		if(loc == -1) return;
		GL20.glUniform2f(loc, a, b);
	}
	
	public void setUniform3f(String name, float a, float b, float c) {
		int loc = getUniformLocation(name);
		if(loc == -1) return;
		GL20.glUniform3f(loc, a, b, c);
	}
	
	public void setUniform4f(String name, float a, float b, float c, float d) {
		int loc = getUniformLocation(name);
		if(loc == -1) return;
		GL20.glUniform4f(loc, a, b, c, d);
	}
	
	public void setUniformMat4(String name, Matrix4f matrix) {
		int loc = getUniformLocation(name);
		if(loc == -1) return;
		// store writes LWJGL's column-major order, which matches transpose = false; flip makes the
		// 16 floats readable by GL.
		matrix.store(matrixBuffer);
		matrixBuffer.flip();
		GL20.glUniformMatrix4(loc, false, matrixBuffer);
		matrixBuffer.clear();
	}
	
	public void enable() {
		GL20.glUseProgram(shaderID);
	}
	
	public void delete() {
		GL20.glDeleteProgram(shaderID);
	}
	
	/**
	 * Each shader is enabled before the action so its uniform setters hit that program; the last
	 * one stays in use.
	 */
	public static void forEachShader(Consumer<Shader> action) {
		shaders.forEach(s -> {
			s.enable();
			action.accept(s);
		});
	}
	
	private void load(String vertPath, String fragPath, String... attributeBinds) {

		int vertexShader = createShader(GL20.GL_VERTEX_SHADER, vertPath);
		int fragmentShader = createShader(GL20.GL_FRAGMENT_SHADER, fragPath);
		
		GL20.glAttachShader(shaderID, vertexShader);
		GL20.glAttachShader(shaderID, fragmentShader);

		// Names take locations by position, so the first bind gets 0; binds must come before
		// linking to take effect.
		int index = 0;
		for(String bind : attributeBinds) {
			bindAttribute(index++, bind);
		}
		
		link(shaderID, vertexShader, fragmentShader);
		
	}
	
	/**
	 * A link failure is printed, not thrown; the stages are then detached and deleted because the
	 * linked program no longer needs them.
	 */
	static void link(int shaderID, int... stages) {
		
		GL20.glLinkProgram(shaderID); 
		
		
		if(GL20.glGetProgrami(shaderID, GL20.GL_LINK_STATUS) == 0) {
			System.out.println("Link error: " + GL20.glGetProgramInfoLog(shaderID, 1024));
		}

		GL20.glValidateProgram(shaderID);
		
		for(int stage : stages) {
			GL20.glDetachShader(shaderID, stage);
			GL20.glDeleteShader(stage);
		}
		
	}
	
	/**
	 * Each line read gets a newline appended; an I/O error destroys the display and exits, while a
	 * compile error is only logged and the id is still returned.
	 */
	static int createShader(int type, String path) {
		
		int shaderID = GL20.glCreateShader(type);
		
		StringBuilder source = new StringBuilder();
		
		try {
			
			BufferedReader br = new BufferedReader(new FileReader(path));
			
			String line;
			
			while((line = br.readLine()) != null) {
				source.append(line).append('\n');
			}
			
			br.close();
			
		}catch(IOException ie) {
			ie.printStackTrace();
			RayTracer.destroy();
			System.exit(1);
		}
		
		GL20.glShaderSource(shaderID, source);
		GL20.glCompileShader(shaderID);
		
		if(GL20.glGetShaderi(shaderID, GL20.GL_COMPILE_STATUS) == 0) {
			System.err.println(
				(type == GL20.GL_VERTEX_SHADER ? "Vertexshader" : 
				type == GL20.GL_FRAGMENT_SHADER ? "Fragmentshader" : "Shader")
				+ " failed to compile.\nError log:\n" + GL20.glGetShaderInfoLog(shaderID, GL20.glGetShaderi(shaderID, GL20.GL_INFO_LOG_LENGTH))
			);
		}
		
		return shaderID;
	}
	
	public static void cleanUp() {
		// The program in use is unbound before the deletes.
		GL20.glUseProgram(0);
		for(Shader s : shaders) {
			s.delete();
		}
		shaders.clear();
	}
	
}
