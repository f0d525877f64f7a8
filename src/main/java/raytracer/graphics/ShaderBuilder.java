package raytracer.graphics;

import java.util.ArrayList;

import org.lwjgl.opengl.GL20;

/**
 * Builds a program from the stages in res/shaders/<name>.<type>, step by step:
 * start, load each stage, then, when no stage failed to compile, attatchAll and linkAndFinish.
 */
public class ShaderBuilder {
	
	private final String name;
	private final ArrayList<Integer> stages = new ArrayList<Integer>();
	private boolean error = false;
	private int programID;
	
	private ShaderBuilder(String name) {
		this.name = name;
	}
	
	public static ShaderBuilder start(String name) {
		return new ShaderBuilder(name);
	}
	
	/**
	 * "vert" loads a vertex shader, "frag" a fragment shader. A stage that fails to compile is
	 * deleted and sets hasError().
	 */
	public ShaderBuilder load(String type) {
		int stage = Shader.createShader(type.equals("vert") ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER,
				"res/shaders/" + name + "." + type);
		if(GL20.glGetShaderi(stage, GL20.GL_COMPILE_STATUS) == 0) {
			GL20.glDeleteShader(stage);
			error = true;
		}
		else {
			stages.add(stage);
		}
		return this;
	}
	
	public boolean hasError() {
		return error;
	}
	
	public ShaderBuilder attatchAll() {
		programID = GL20.glCreateProgram();
		for(int stage : stages) {
			GL20.glAttachShader(programID, stage);
		}
		return this;
	}
	
	public Shader linkAndFinish() {
		Shader.link(programID, stages.stream().mapToInt(Integer::intValue).toArray());
		return new Shader(programID);
	}
	
}
