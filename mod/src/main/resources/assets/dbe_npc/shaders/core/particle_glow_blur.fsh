#version 150

uniform sampler2D SparkInputSampler;
uniform vec2 TexelSize;
uniform vec2 Direction;
uniform float Radius;

in vec2 texCoord0;

out vec4 fragColor;

// One pass of a separable nine-tap Gaussian blur along Direction, the taps Radius texels apart.
void main() {
    float weights[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);
    vec2 offset = Direction * TexelSize * Radius;
    vec4 sum = texture(SparkInputSampler, texCoord0) * weights[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(SparkInputSampler, texCoord0 + offset * float(i)) * weights[i];
        sum += texture(SparkInputSampler, texCoord0 - offset * float(i)) * weights[i];
    }
    fragColor = sum;
}
