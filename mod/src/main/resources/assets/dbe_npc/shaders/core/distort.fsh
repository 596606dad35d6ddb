#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float GameTime;

in vec2 texCoord0;

out vec4 fragColor;

// Samples the texture through a small moving ripple.
void main() {
    float phase = GameTime * 2400.0;
    vec2 ripple = vec2(sin(texCoord0.y * 40.0 + phase), cos(texCoord0.x * 40.0 + phase)) * 0.004;
    vec4 color = texture(Sampler0, texCoord0 + ripple) * ColorModulator;
    if (color.a < 0.01) {
        discard;
    }
    fragColor = color;
}
