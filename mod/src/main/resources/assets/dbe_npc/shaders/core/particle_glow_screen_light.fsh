#version 150

// Up to sixteen point lights: three position and three colour floats and two parameters
// (radius, 1 for a smoothstep falloff) per light; LightCount of them are filled.
uniform sampler2D DepthSampler;
uniform mat4 InvProjection;
uniform mat4 InvView;
uniform ivec4 Viewport;
uniform int LightCount;
uniform float LightPositions[48];
uniform float LightColors[48];
uniform float LightParams[32];

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 uv = (gl_FragCoord.xy - vec2(Viewport.xy)) / vec2(Viewport.zw);
    float depth = texture(DepthSampler, uv).r;
    if (depth >= 1.0) {
        discard;
    }
    // The world position of the surface seen at this pixel, rebuilt from its depth.
    vec4 view = InvProjection * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 world = (InvView * vec4(view.xyz / view.w, 1.0)).xyz;
    vec3 light = vec3(0.0);
    for (int i = 0; i < 16; i++) {
        if (i >= LightCount) {
            break;
        }
        vec3 position = vec3(LightPositions[i * 3], LightPositions[i * 3 + 1], LightPositions[i * 3 + 2]);
        float radius = LightParams[i * 2];
        float distanceToLight = distance(world, position);
        if (radius <= 0.0 || distanceToLight >= radius) {
            continue;
        }
        float falloff = 1.0 - distanceToLight / radius;
        if (LightParams[i * 2 + 1] > 0.5) {
            falloff = smoothstep(0.0, 1.0, falloff);
        }
        light += vec3(LightColors[i * 3], LightColors[i * 3 + 1], LightColors[i * 3 + 2]) * falloff;
    }
    fragColor = vec4(light, 1.0);
}
