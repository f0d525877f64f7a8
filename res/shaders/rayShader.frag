#version 120

// Traces one ray per pixel through a small scene: a checkered ground plane, three spheres and
// one moving light that casts shadows.

uniform mat4 invProjMatr;
uniform mat4 invViewMatr;
uniform vec3 position;
uniform vec2 windowSize;
uniform float time;

const float FAR = 1000.0;
const float GROUND = -1.0;

// Spheres as centre and radius, with their colours.
const vec4 spheres[3] = vec4[3](vec4(0.0, 0.0, -5.0, 1.0), vec4(-2.5, -0.4, -4.0, 0.6), vec4(2.5, 0.5, -7.0, 1.5));
const vec3 colours[3] = vec3[3](vec3(0.9, 0.2, 0.2), vec3(0.2, 0.8, 0.3), vec3(0.3, 0.4, 0.9));

// Distance along the ray to the nearest hit in front of its origin, or FAR; sets the normal and
// colour of what was hit.
float trace(vec3 origin, vec3 dir, out vec3 normal, out vec3 colour) {
	float t = FAR;
	if(dir.y < 0.0) {
		float d = (GROUND - origin.y) / dir.y;
		if(d > 0.0) {
			t = d;
			vec3 p = origin + dir * d;
			normal = vec3(0.0, 1.0, 0.0);
			colour = mod(floor(p.x) + floor(p.z), 2.0) < 0.5 ? vec3(0.85) : vec3(0.25);
		}
	}
	for(int i = 0; i < 3; i++) {
		vec3 oc = origin - spheres[i].xyz;
		float b = dot(oc, dir);
		float h = b * b - dot(oc, oc) + spheres[i].w * spheres[i].w;
		if(h < 0.0) continue;
		float d = -b - sqrt(h);
		if(d > 0.0 && d < t) {
			t = d;
			normal = normalize(origin + dir * d - spheres[i].xyz);
			colour = colours[i];
		}
	}
	return t;
}

void main() {
	// Pixel to normalised device coordinates, to a point on the near plane in eye space, to a
	// world direction (the view matrix holds only the rotation).
	vec2 ndc = gl_FragCoord.xy / windowSize * 2.0 - 1.0;
	vec4 eye = invProjMatr * vec4(ndc, -1.0, 1.0);
	vec3 dir = normalize((invViewMatr * vec4(eye.xyz / eye.w, 0.0)).xyz);
	
	vec3 normal, colour;
	float t = trace(position, dir, normal, colour);
	if(t >= FAR) {
		gl_FragColor = vec4(mix(vec3(0.8, 0.9, 1.0), vec3(0.3, 0.5, 0.9), max(dir.y, 0.0)), 1.0);
		return;
	}
	
	vec3 p = position + dir * t;
	vec3 light = vec3(6.0 * cos(time * 0.5), 6.0, -5.0 + 6.0 * sin(time * 0.5));
	vec3 toLight = light - p;
	float lightDist = length(toLight);
	toLight /= lightDist;
	
	// Shadow ray, started a little off the surface so it does not hit its own origin.
	vec3 n, c;
	float lit = trace(p + normal * 0.001, toLight, n, c) < lightDist ? 0.0 : max(dot(normal, toLight), 0.0);
	gl_FragColor = vec4(colour * (0.2 + 0.8 * lit), 1.0);
}
