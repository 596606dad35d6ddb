#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

// Plain white, shaped by the texture's and the vertex colour's alpha.
void main() {
    float alpha = texture(Sampler0, texCoord0).a * vertexColor.a * ColorModulator.a;
    if (alpha < 0.01) {
        discard;
    }
    fragColor = vec4(1.0, 1.0, 1.0, alpha);
}
