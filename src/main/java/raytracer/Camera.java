/*
 * Holds a camera's position and its rotation in radians, which update() changes from keyboard and
 * mouse input each tick. After applying input, update() rebuilds the view matrix and its inverse
 * in place and sends the inverse view matrix and the position to every registered shader. The
 * projection matrix and its inverse are built once in the constructor, so a shader must get
 * invProjMatr through loadInvProjMatrToShader. Because uniforms are written through Shader, a GL
 * context must exist before update() runs.
 */
package raytracer;

import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

import raytracer.graphics.Shader;
import raytracer.math.MathUtil;

public class Camera
{
	
	/*
	 * Camera class for the ray-tracer
	 * 
	 */
	
	public float fov, aspect, near, far;
	/**
	 * Rotation is in radians: update clamps x to [-pi/2, pi/2] and wraps y and z back into [0,
	 * 2pi].
	 */
	public Vector3f position, rotation;
	/**
	 * Changing fov, aspect, near or far after construction never rebuilds projectionMatrix or
	 * invProjMatr.
	 */
	public Matrix4f projectionMatrix, viewMatrix, invProjMatr, invViewMatr;
	public boolean moveWithMouse = false;
	/**
	 * M_down records that M was already held on the previous update, so one press toggles mouse
	 * mode only once.
	 */
	public boolean M_down = false;
	
	public Camera(float fov, float aspect, float near, float far) {
		this.fov = fov;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
		
		position = new Vector3f();
		rotation = new Vector3f();
		
		projectionMatrix = MathUtil.projectionMatrix(fov, aspect, this.near, this.far, null);
		invProjMatr = Matrix4f.invert(projectionMatrix, null);
		
		// Position and rotation are created above because the camera itself is passed here.
		viewMatrix = MathUtil.viewMatrix(this, null);
		invViewMatr = Matrix4f.invert(viewMatrix, null);
		
	}
	
	public void update() {
		// Ctrl gives 0.01 units per update, Alt 0.25 and no modifier 0.05; Ctrl wins when both are
		// held.
		float speed = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? 0.01f : Keyboard.isKeyDown(Keyboard.KEY_LMENU) ? 0.25f : 0.05f;
		float rSpeed = 0.025f;
		
		// Movement uses only the yaw, so W and S stay on the xz plane: at yaw 0, W lowers z by
		// speed; at yaw pi/2 it raises x.
		if(Keyboard.isKeyDown(Keyboard.KEY_W)) {
			position.z -= (float) (Math.cos(rotation.y) * speed);
			position.x += (float) (Math.sin(rotation.y) * speed);
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_S)) {
			position.z += (float) (Math.cos(rotation.y) * speed);
			position.x -= (float) (Math.sin(rotation.y) * speed);
		}
		// Strafing uses the perpendicular direction: at yaw 0, D raises x by speed.
		if(Keyboard.isKeyDown(Keyboard.KEY_D)) {
			position.x += (float) (Math.cos(rotation.y) * speed);
			position.z += (float) (Math.sin(rotation.y) * speed);
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_A)) {
			position.x -= (float) (Math.cos(rotation.y) * speed);
			position.z -= (float) (Math.sin(rotation.y) * speed);
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
			position.y += speed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
			position.y -= speed;
		}
		
		if(Keyboard.isKeyDown(Keyboard.KEY_UP)) {
			rotation.x -= rSpeed;
			if(rotation.x < -Math.PI/2) rotation.x = (float) -Math.PI / 2;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_DOWN)) {
			rotation.x += rSpeed;
			if(rotation.x > Math.PI/2) rotation.x = (float) Math.PI / 2;
		}
		// Stepping left from yaw 0 gives -0.025, which wraps to about 6.258.
		if(Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
			rotation.y -= rSpeed;
			if(rotation.y < 0) rotation.y += (float) Math.PI * 2.0f;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
			rotation.y += rSpeed;
			if(rotation.y > Math.PI*2) rotation.y -= (float) Math.PI * 2.0f;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_PRIOR)) {
			rotation.z -= rSpeed;
			if(rotation.z < 0) rotation.z += (float) Math.PI * 2.0f;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_NEXT)) {
			rotation.z += rSpeed;
			if(rotation.z > Math.PI*2) rotation.z -= (float) Math.PI * 2.0f;
		}
		
		if(Keyboard.isKeyDown(Keyboard.KEY_M)) {
			if(!M_down) {
				M_down = true;
				moveWithMouse = !moveWithMouse;
				Mouse.setGrabbed(moveWithMouse);
			}
		}
		else {
			M_down = false;
		}
		
		// Each pixel of mouse motion turns by 0.0025 rad: moving right raises yaw and moving up
		// lowers pitch, with the same clamp and wrap as the keys.
		if(moveWithMouse) {
			int dx = Mouse.getDX();
			int dy = Mouse.getDY();
			
			rotation.y += dx * rSpeed * 0.1f;
			rotation.x -= dy * rSpeed * 0.1f;
			
			if(rotation.x < -Math.PI/2) rotation.x = (float) -Math.PI / 2;
			else if(rotation.x > Math.PI/2) rotation.x = (float) Math.PI / 2;
			
			if(rotation.y < 0) rotation.y += (float) Math.PI * 2.0f;
			else if(rotation.y > Math.PI*2) rotation.y -= (float) Math.PI * 2.0f;
		}
		
		// Runs after all input so the matrices and uniforms reflect this tick; forEachShader
		// leaves the last registered shader bound.
		MathUtil.viewMatrix(this, this.viewMatrix);
		Matrix4f.invert(viewMatrix, this.invViewMatr);
		Shader.forEachShader(updateUniforms);
	}
	
	/**
	 * The lambda reads the fields when it is called, so it always sends the current values.
	 */
	private Consumer<Shader> updateUniforms = s -> {
		s.setUniformMat4("invViewMatr", invViewMatr);
		s.setUniform3f("position", position.x, position.y, position.z);
	};
	
	
	/**
	 * The view matrix and shader uniforms only catch up on the next update.
	 */
	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}
	
	
	private Consumer<Shader> setInvProjMatrix = s -> {
		s.setUniformMat4("invProjMatr", invProjMatr);
	};
	
	/**
	 * The program is enabled first because glUniform calls write to the program currently in use.
	 */
	public void loadInvProjMatrToShader(Shader shader) {
		if(shader == null) return;
		shader.enable();
		setInvProjMatrix.accept(shader);
	}
	
}
