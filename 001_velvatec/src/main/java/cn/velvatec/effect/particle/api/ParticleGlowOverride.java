/*
 * Describes a particle glow setting with three channels: emissive, bloom and screen light. It can
 * turn that setting into a value at a point in time, and move it through JSON and a network
 * buffer. The nested records repair their own fields when built: nulls become defaults, and
 * non-finite or out-of-range floats are replaced or clamped. Because of this, every reader can
 * hand raw values straight to the constructors. JSON reading is lenient and falls back to NONE or
 * to per-field defaults. Buffer reading needs the exact field order that write produces, and
 * rejects an unknown version.
 */
package cn.velvatec.effect.particle.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;

public record ParticleGlowOverride(int version, boolean enabled, Emissive emissive, Bloom bloom,
    ScreenLight screenLight) {
    /**
     * The only format version accepted by fromJson and read. It is always the version written,
     * whatever the instance holds.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * Upper clamp for emissive intensity, bloom strength and screen-light intensity.
     */
    public static final float MAX_INTENSITY = 16.0f;
    public static final float MAX_RADIUS = 16.0f;
    /**
     * Result of every "no glow" path: disabled, with all channels at their defaults.
     */
    public static final ParticleGlowOverride NONE = new ParticleGlowOverride(CURRENT_VERSION, false,
        Emissive.DEFAULT, Bloom.DEFAULT, ScreenLight.DEFAULT);

    /**
     * Overwrites any version argument, so every instance reports CURRENT_VERSION. Null channels
     * become their DEFAULT, so later code never null-checks emissive, bloom or screenLight.
     */
    public ParticleGlowOverride {
        version = CURRENT_VERSION;
        emissive = emissive == null ? Emissive.DEFAULT : emissive;
        bloom = bloom == null ? Bloom.DEFAULT : bloom;
        screenLight = screenLight == null ? ScreenLight.DEFAULT : screenLight;
    }

    /**
     * True only when enabled and at least one channel would give a nonzero output. Emissive counts
     * on intensity alone because it has no enabled flag. Screen light also needs a positive
     * radius, although sample ignores radius.
     */
    public boolean isActive() {
        return enabled && (emissive.intensity() > 0.0f || (bloom.enabled() && bloom.strength() > 0.0f)
            || (screenLight.enabled() && screenLight.intensity() > 0.0f && screenLight.radius() > 0.0f));
    }

    /**
     * Time is clamped to [0, 1], and NaN or infinity becomes 0. Each channel is its base amount
     * times its curve at that time. For example, emissive intensity 2.0 with a curve value of 0.5
     * gives 1.0. A disabled bloom or screen light gives 0, and a disabled override gives all
     * zeros.
     */
    public Sample sample(float normalizedTime) {
        float time = finite(normalizedTime, 0.0f, 0.0f, 1.0f);
        if (!this.enabled) {
            return new Sample(time, 0.0f, 0.0f, 0.0f);
        }
        return new Sample(time, this.emissive.intensity() * this.emissive.curve().sample(time),
            this.bloom.enabled() ? this.bloom.strength() * this.bloom.curve().sample(time) : 0.0f,
            this.screenLight.enabled() ? this.screenLight.intensity() * this.screenLight.curve().sample(time) : 0.0f);
    }

    /**
     * Builds JSON with the same keys and nesting that fromJson reads. Enums are written as
     * lower-case names, and colors and offsets as three-number arrays. A round trip through
     * fromJson therefore gives back the same values.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("version", CURRENT_VERSION);
        root.addProperty("enabled", this.enabled);
        JsonObject em = new JsonObject();
        em.addProperty("force_fullbright", this.emissive.forceFullbright());
        em.addProperty("blend_mode", lower(this.emissive.blendMode()));
        em.addProperty("color_mode", lower(this.emissive.colorMode()));
        em.add("color", color(this.emissive.color()));
        em.addProperty("intensity", this.emissive.intensity());
        em.addProperty("alpha_affects_glow", this.emissive.alphaAffectsGlow());
        em.add("curve", this.emissive.curve().toJson());
        root.add("emissive", em);
        JsonObject bl = new JsonObject();
        bl.addProperty("enabled", this.bloom.enabled());
        bl.addProperty("profile", lower(this.bloom.profile()));
        bl.addProperty("strength", this.bloom.strength());
        bl.add("curve", this.bloom.curve().toJson());
        root.add("bloom", bl);
        JsonObject light = new JsonObject();
        light.addProperty("enabled", this.screenLight.enabled());
        light.addProperty("color_mode", lower(this.screenLight.colorMode()));
        light.add("color", color(this.screenLight.color()));
        light.addProperty("intensity", this.screenLight.intensity());
        light.addProperty("radius", this.screenLight.radius());
        light.addProperty("falloff", lower(this.screenLight.falloff()));
        light.add("local_offset", offset(this.screenLight.localOffset()));
        light.add("curve", this.screenLight.curve().toJson());
        root.add("screen_light", light);
        return root;
    }

    /**
     * Null, blank or unparsable text gives NONE instead of throwing, because Gson reports parse
     * errors as runtime exceptions.
     */
    public static ParticleGlowOverride fromJsonString(String json) {
        if (json == null || json.isBlank()) {
            return NONE;
        }
        try {
            return fromJson(JsonParser.parseString(json));
        } catch (RuntimeException ignored) {
            return NONE;
        }
    }

    /**
     * Accepts an object, or a string that holds JSON text. The string is parsed again through
     * fromJsonString. Anything else, or a JSON null, gives NONE.
     */
    public static ParticleGlowOverride fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return NONE;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return fromJsonString(element.getAsString());
        }
        if (!element.isJsonObject()) {
            return NONE;
        }
        JsonObject root = element.getAsJsonObject();
        // A missing version is treated as current. A different version rejects the whole object
        // instead of reading fields it might misread.
        if (integer(root, "version", CURRENT_VERSION) != CURRENT_VERSION) {
            return NONE;
        }
        boolean enabled = bool(root, "enabled", false);
        // A missing or non-object section becomes an empty object. Every field in it then falls
        // back to the defaults below, which match the DEFAULT constants.
        JsonObject em = object(root, "emissive");
        JsonObject bl = object(root, "bloom");
        JsonObject light = object(root, "screen_light");
        // Each field is read on its own with its own fallback. One bad value, such as
        // "blend_mode": 5, only resets that field and leaves the others alone.
        Emissive emissive = new Emissive(bool(em, "force_fullbright", true),
            enumValue(AnimationPlaybackBlendMode.class, string(em, "blend_mode", "inherit"),
                AnimationPlaybackBlendMode.INHERIT),
            enumValue(ColorMode.class, string(em, "color_mode", "particle"), ColorMode.PARTICLE),
            readColor(em.get("color"), Color.WARM_WHITE), number(em, "intensity", 1.0f), bool(em, "alpha_affects_glow",
                true), NormalizedScalarCurve.fromJson(em.get("curve")));
        Bloom bloom = new Bloom(bool(bl, "enabled", true), enumValue(BloomProfile.class,
            string(bl, "profile", "soft"), BloomProfile.SOFT), number(bl, "strength", 1.0f),
            NormalizedScalarCurve.fromJson(bl.get("curve")));
        ScreenLight screenLight = new ScreenLight(bool(light, "enabled", true), enumValue(ColorMode.class,
            string(light, "color_mode", "emissive"), ColorMode.EMISSIVE), readColor(light.get("color"),
            Color.WARM_WHITE), number(light, "intensity", 1.0f), number(light, "radius", 5.0f),
            enumValue(Falloff.class, string(light, "falloff", "smoothstep"), Falloff.SMOOTHSTEP),
            readOffset(light.get("local_offset")), NormalizedScalarCurve.fromJson(light.get("curve")));
        return new ParticleGlowOverride(CURRENT_VERSION, enabled, emissive, bloom, screenLight);
    }

    /**
     * A disabled override is sent as a single false byte with nothing after it. Otherwise the
     * version and then every field follow, in exactly the order read consumes them. Any change
     * here must be mirrored in read.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.enabled);
        if (!this.enabled) {
            return;
        }
        buffer.writeVarInt(CURRENT_VERSION);
        buffer.writeBoolean(this.emissive.forceFullbright());
        // Enums go out as ordinal bytes. Reordering or inserting constants changes what an
        // existing reader decodes.
        writeEnum(buffer, this.emissive.blendMode());
        writeEnum(buffer, this.emissive.colorMode());
        writeColor(buffer, this.emissive.color());
        buffer.writeFloat(this.emissive.intensity());
        buffer.writeBoolean(this.emissive.alphaAffectsGlow());
        this.emissive.curve().write(buffer);
        buffer.writeBoolean(this.bloom.enabled());
        writeEnum(buffer, this.bloom.profile());
        buffer.writeFloat(this.bloom.strength());
        this.bloom.curve().write(buffer);
        buffer.writeBoolean(this.screenLight.enabled());
        writeEnum(buffer, this.screenLight.colorMode());
        writeColor(buffer, this.screenLight.color());
        buffer.writeFloat(this.screenLight.intensity());
        buffer.writeFloat(this.screenLight.radius());
        writeEnum(buffer, this.screenLight.falloff());
        buffer.writeFloat(this.screenLight.localOffset().x());
        buffer.writeFloat(this.screenLight.localOffset().y());
        buffer.writeFloat(this.screenLight.localOffset().z());
        this.screenLight.curve().write(buffer);
    }

    /**
     * Unlike fromJson, an unknown version throws here rather than falling back. Once the version
     * is unknown, the rest of the buffer cannot be read in step.
     */
    public static ParticleGlowOverride read(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return NONE;
        }
        int version = buffer.readVarInt();
        if (version != CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported particle glow version: " + version);
        }
        // Java evaluates arguments left to right, so the reads happen in the same order write
        // wrote the fields.
        Emissive em = new Emissive(buffer.readBoolean(), readEnum(buffer, AnimationPlaybackBlendMode.values(),
            AnimationPlaybackBlendMode.INHERIT), readEnum(buffer, ColorMode.values(), ColorMode.PARTICLE),
            readColor(buffer), buffer.readFloat(), buffer.readBoolean(), NormalizedScalarCurve.read(buffer));
        Bloom bl = new Bloom(buffer.readBoolean(), readEnum(buffer, BloomProfile.values(), BloomProfile.SOFT),
            buffer.readFloat(), NormalizedScalarCurve.read(buffer));
        ScreenLight light = new ScreenLight(buffer.readBoolean(), readEnum(buffer, ColorMode.values(),
            ColorMode.EMISSIVE), readColor(buffer), buffer.readFloat(), buffer.readFloat(), readEnum(buffer,
            Falloff.values(), Falloff.SMOOTHSTEP), new Offset(buffer.readFloat(), buffer.readFloat(),
            buffer.readFloat()), NormalizedScalarCurve.read(buffer));
        // Passing version is harmless: the constructor replaces it with CURRENT_VERSION anyway.
        return new ParticleGlowOverride(version, true, em, bl, light);
    }

    /**
     * Returns a new empty object for missing or non-object entries. Callers can then look up keys
     * without null checks.
     */
    private static JsonObject object(JsonObject root, String name) {
        JsonElement value = root.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray color(Color color) {
        JsonArray array = new JsonArray();
        array.add(color.red());
        array.add(color.green());
        array.add(color.blue());
        return array;
    }

    private static JsonArray offset(Offset offset) {
        JsonArray array = new JsonArray();
        array.add(offset.x());
        array.add(offset.y());
        array.add(offset.z());
        return array;
    }

    /**
     * An array with fewer than three entries gives the whole fallback color. Extra entries are
     * ignored. A single unreadable entry only falls back for that component, so [0.5, "x", 2]
     * gives red 0.5, the fallback green and blue 2.
     */
    private static Color readColor(JsonElement element, Color fallback) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < 3) {
            return fallback;
        }
        JsonArray array = element.getAsJsonArray();
        return new Color(asFloat(array.get(0), fallback.red()), asFloat(array.get(1), fallback.green()),
            asFloat(array.get(2), fallback.blue()));
    }

    /**
     * Same rules as readColor, with each missing or unreadable component becoming 0. Out-of-range
     * values are clamped later by the Offset constructor.
     */
    private static Offset readOffset(JsonElement element) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < 3) {
            return Offset.ZERO;
        }
        JsonArray array = element.getAsJsonArray();
        return new Offset(asFloat(array.get(0), 0.0f), asFloat(array.get(1), 0.0f), asFloat(array.get(2), 0.0f));
    }

    /**
     * Any element Gson cannot turn into a float, such as an object or a non-numeric string, gives
     * the fallback.
     */
    private static float asFloat(JsonElement value, float fallback) {
        try {
            return value.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The following readers share one pattern. A missing key or an element Gson cannot convert
     * returns the fallback, so bad JSON never throws out of fromJson.
     */
    private static boolean bool(JsonObject object, String name, boolean fallback) {
        JsonElement value = object.get(name);
        try {
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject object, String name, int fallback) {
        JsonElement value = object.get(name);
        try {
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float number(JsonObject object, String name, float fallback) {
        JsonElement value = object.get(name);
        try {
            return value == null ? fallback : value.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject object, String name, String fallback) {
        JsonElement value = object.get(name);
        try {
            return value == null ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " Soft" matches SOFT under any default locale. A
     * null or unknown name gives the fallback.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Writes the ordinal as one byte. This holds because every enum here has far fewer than 256
     * constants.
     */
    private static void writeEnum(FriendlyByteBuf buffer, Enum<?> value) {
        buffer.writeByte(value.ordinal());
    }

    /**
     * The byte is read unsigned (0 to 255). An index past the end of the enum gives the fallback
     * instead of throwing.
     */
    private static <E> E readEnum(FriendlyByteBuf buffer, E[] values, E fallback) {
        int index = buffer.readUnsignedByte();
        return index < values.length ? values[index] : fallback;
    }

    private static void writeColor(FriendlyByteBuf buffer, Color color) {
        buffer.writeFloat(color.red());
        buffer.writeFloat(color.green());
        buffer.writeFloat(color.blue());
    }

    private static Color readColor(FriendlyByteBuf buffer) {
        return new Color(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    /**
     * NaN and infinities give the fallback, and finite values are clamped to [min, max]. For
     * example, finite(20, 1, 0, 16) returns 16 and finite(NaN, 1, 0, 16) returns 1.
     */
    private static float finite(float value, float fallback, float min, float max) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds each channel's output at one clamped time, already multiplied by its curve, as
     * produced by sample.
     */
    public record Sample(float normalizedTime, float emissive, float bloom, float screenLight) {}

    /**
     * Has no enabled flag of its own. The channel is switched off only by the outer enabled flag
     * or by a zero intensity.
     */
    public record Emissive(boolean forceFullbright, AnimationPlaybackBlendMode blendMode, ColorMode colorMode,
        Color color, float intensity, boolean alphaAffectsGlow, NormalizedScalarCurve curve) {
        public static final Emissive DEFAULT = new Emissive(true, AnimationPlaybackBlendMode.INHERIT,
            ColorMode.PARTICLE, Color.WARM_WHITE, 1.0f, true, NormalizedScalarCurve.CONSTANT_ONE);

        public Emissive {
            blendMode = blendMode == null ? AnimationPlaybackBlendMode.INHERIT : blendMode;
            colorMode = colorMode == null ? ColorMode.PARTICLE : colorMode;
            color = color == null ? Color.WARM_WHITE : color;
            // A non-finite intensity resets to 1, and finite values are clamped to [0,
            // MAX_INTENSITY].
            intensity = finite(intensity, 1.0f, 0.0f, MAX_INTENSITY);
            curve = curve == null ? NormalizedScalarCurve.CONSTANT_ONE : curve;
        }
    }

    public record Bloom(boolean enabled, BloomProfile profile, float strength, NormalizedScalarCurve curve) {
        public static final Bloom DEFAULT = new Bloom(true, BloomProfile.SOFT, 1.0f, NormalizedScalarCurve.CONSTANT_ONE);

        public Bloom {
            profile = profile == null ? BloomProfile.SOFT : profile;
            // Strength uses the same [0, MAX_INTENSITY] range as the intensities, with 1 as the
            // value for a non-finite input.
            strength = finite(strength, 1.0f, 0.0f, MAX_INTENSITY);
            curve = curve == null ? NormalizedScalarCurve.CONSTANT_ONE : curve;
        }
    }

    public record ScreenLight(boolean enabled, ColorMode colorMode, Color color, float intensity, float radius,
        Falloff falloff, Offset localOffset, NormalizedScalarCurve curve) {
        public static final ScreenLight DEFAULT = new ScreenLight(true, ColorMode.EMISSIVE, Color.WARM_WHITE,
            1.0f, 5.0f, Falloff.SMOOTHSTEP, Offset.ZERO, NormalizedScalarCurve.CONSTANT_ONE);

        public ScreenLight {
            colorMode = colorMode == null ? ColorMode.EMISSIVE : colorMode;
            color = color == null ? Color.WARM_WHITE : color;
            intensity = finite(intensity, 1.0f, 0.0f, MAX_INTENSITY);
            // Radius is clamped to [0, MAX_RADIUS], and a non-finite radius becomes 5, the same as
            // the default.
            radius = finite(radius, 5.0f, 0.0f, MAX_RADIUS);
            falloff = falloff == null ? Falloff.SMOOTHSTEP : falloff;
            localOffset = localOffset == null ? Offset.ZERO : localOffset;
            curve = curve == null ? NormalizedScalarCurve.CONSTANT_ONE : curve;
        }
    }

    public enum AnimationPlaybackBlendMode {
        INHERIT,
        ADDITIVE,
        ALPHA
    }

    public enum ColorMode {
        PARTICLE,
        CUSTOM,
        EMISSIVE
    }

    public enum BloomProfile {
        TIGHT,
        SOFT,
        WIDE
    }

    public enum Falloff {
        SMOOTHSTEP,
        LINEAR
    }

    /**
     * Components may go above 1, up to 8. A non-finite component becomes 1, so Color(NaN, 0.5, 9)
     * becomes (1, 0.5, 8).
     */
    public record Color(float red, float green, float blue) {
        public static final Color WARM_WHITE = new Color(1.0f, 0.6f, 0.2f);
        public static final Color WHITE = new Color(1.0f, 1.0f, 1.0f);

        public Color {
            red = finite(red, 1.0f, 0.0f, 8.0f);
            green = finite(green, 1.0f, 0.0f, 8.0f);
            blue = finite(blue, 1.0f, 0.0f, 8.0f);
        }
    }

    /**
     * Each axis is clamped to [-64, 64], and a non-finite axis becomes 0.
     */
    public record Offset(float x, float y, float z) {
        public static final Offset ZERO = new Offset(0.0f, 0.0f, 0.0f);

        public Offset {
            x = finite(x, 0.0f, -64.0f, 64.0f);
            y = finite(y, 0.0f, -64.0f, 64.0f);
            z = finite(z, 0.0f, -64.0f, 64.0f);
        }
    }
}
