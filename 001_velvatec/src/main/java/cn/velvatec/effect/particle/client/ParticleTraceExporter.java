/*
 * Turns the state of a particle buffer into a Gson JSON tree for tracing. exportEmitter reads the
 * render-side array from the emitter's double buffer, builds the shared document with
 * exportBuffer, and then appends emitter age and texture. exportBuffer writes the header fields
 * and one object per alive slot, built by exportParticle. Each particle object holds both the
 * partialTick-dependent render values and the raw stored values, so interpolated and stored state
 * can be compared.
 */
package cn.velvatec.effect.particle.client;

import cn.velvatec.effect.particle.common.ParticleEmitterInstance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTraceExporter {

    private ParticleTraceExporter() {
    }

    public static JsonObject exportEmitter(ParticleEmitterInstance emitter, int tick, float partialTick) {
        // The emitter fields are added after exportBuffer returns, so in Gson's insertion-ordered
        // object they follow "particles".
        JsonObject root = exportBuffer(emitter.getDefinition().getIdentifier(), tick, emitter.getDoubleBuffer().getRender(), partialTick);
        root.addProperty("emitter_age", emitter.getEmitterAge());
        root.addProperty("texture", emitter.getTexture().toString());
        return root;
    }

    public static JsonObject exportBuffer(ResourceLocation effectId, int tick, ParticleArray buf, float partialTick) {
        JsonObject root = new JsonObject();
        // A fixed schema tag that lets readers of the trace check the layout before parsing it.
        root.addProperty("schema", "spark_particle_trace_v1");
        root.addProperty("effect", effectId.toString());
        root.addProperty("tick", tick);
        root.addProperty("partial_tick", partialTick);
        // This is the buffer's slot count, dead slots included, so it can be larger than the
        // length of "particles"; for example, count 5 with slots 1 and 3 dead gives 3 entries.
        root.addProperty("count", buf.getCount());

        JsonArray particles = new JsonArray();
        for (int i = 0; i < buf.getCount(); i++) {
            // Dead slots are skipped, so array position and slot index differ whenever there are
            // gaps.
            if (!buf.isAlive(i)) continue;
            particles.add(exportParticle(buf, i, partialTick));
        }
        root.add("particles", particles);
        return root;
    }

    private static JsonObject exportParticle(ParticleArray buf, int index, float partialTick) {
        JsonObject p = new JsonObject();
        // Records the buffer slot rather than the array position. "alive" is always true here
        // because exportBuffer calls this only for alive slots.
        p.addProperty("index", index);
        p.addProperty("alive", buf.isAlive(index));
        p.addProperty("age", buf.getAge(index));
        p.addProperty("lifetime", buf.getMaxLifetime(index));
        p.addProperty("timeline_index", buf.getTimelineIndex(index));

        // Uses the render getters, which take partialTick, while the two fields below hold the raw
        // stored current and previous positions.
        p.add("position", vec(
            buf.getRenderX(index, partialTick),
            buf.getRenderY(index, partialTick),
            buf.getRenderZ(index, partialTick)
        ));
        p.add("position_current", vec(buf.getPosX(index), buf.getPosY(index), buf.getPosZ(index)));
        p.add("position_previous", vec(buf.getPrevPosX(index), buf.getPrevPosY(index), buf.getPrevPosZ(index)));
        p.add("velocity", vec(buf.getVelX(index), buf.getVelY(index), buf.getVelZ(index)));
        p.add("acceleration", vec(buf.getAccelX(index), buf.getAccelY(index), buf.getAccelZ(index)));
        p.add("facing_direction", vec(buf.getFacingDirX(index), buf.getFacingDirY(index), buf.getFacingDirZ(index)));

        p.addProperty("rotation", buf.getRot(index));
        p.addProperty("rotation_rate", buf.getRotRate(index));
        p.addProperty("rotation_acceleration", buf.getRotAccel(index));
        p.addProperty("rotation_drag", buf.getRotDrag(index));

        // Same split as position: "size" depends on partialTick and "size_current" is the stored
        // width and height.
        p.add("size", vec2(buf.getRenderWidth(index, partialTick), buf.getRenderHeight(index, partialTick)));
        p.add("size_current", vec2(buf.getWidth(index), buf.getHeight(index)));

        // Arrays keep a fixed order: uv as u0, v0, u1, v1 and color as r, g, b, a.
        p.add("uv", vec4(buf.getU0(index), buf.getV0(index), buf.getU1(index), buf.getV1(index)));
        p.add("color", vec4(buf.getR(index), buf.getG(index), buf.getB(index), buf.getA(index)));

        // Per-particle boolean flags are grouped in a nested object so they stay separate from the
        // numeric fields.
        JsonObject flags = new JsonObject();
        flags.addProperty("manual_position", buf.isManualPosition(index));
        flags.addProperty("manual_rotation", buf.isManualRotation(index));
        flags.addProperty("relative_position", buf.isRelativePosition(index));
        flags.addProperty("relative_rotation", buf.isRelativeRotation(index));
        flags.addProperty("relative_velocity", buf.isRelativeVelocity(index));
        flags.addProperty("texture_scale", buf.isTextureScale(index));
        p.add("flags", flags);
        return p;
    }

    /**
     * The vector helpers keep component order, and readers index the arrays by position.
     */
    private static JsonArray vec(float x, float y, float z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

    private static JsonArray vec2(float x, float y) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        return a;
    }

    private static JsonArray vec4(float x, float y, float z, float w) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        a.add(w);
        return a;
    }
}
