#version 150

// The glow passes draw one quad whose positions are already in clip space (-1..1).
in vec3 Position;
in vec2 UV0;

out vec2 texCoord0;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord0 = UV0;
}
