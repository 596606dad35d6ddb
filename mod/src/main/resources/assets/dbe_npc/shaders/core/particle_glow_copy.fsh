#version 150

uniform sampler2D SparkInputSampler;
uniform float Strength;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(SparkInputSampler, texCoord0);
    fragColor = vec4(color.rgb, color.a * Strength);
}
