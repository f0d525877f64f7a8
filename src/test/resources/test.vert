#version 120

// Declared in the reverse of their binding order, so only the bindings put a on 0 and b on 1.
attribute vec4 b;
attribute vec4 a;

void main() {
	gl_Position = a + b;
}
