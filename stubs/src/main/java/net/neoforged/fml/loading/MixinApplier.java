// Stand-in for the mixin part of NeoForge's loader (the host, not served here). It reads the mixin
// configs that the mods' META-INF/neoforge.mods.toml names ([[mixins]] config = ...), asks each
// config's plugin whether a mixin applies, as the real loader does, and, when a target class loads,
// merges into it the mixins that only add interfaces, fields and methods (their field initialisers
// join the target's constructors). A mixin with any Mixin or MixinExtras annotation on its members
// (injectors, shadows, accessors, ...) and an accessor interface stay unapplied. Runs as a
// -javaagent (the tests) and inside MixinClassLoader (the start); "client" mixins apply only on a
// client (the --client start, or the tests' dbe.test.dist=client).
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MixinApplier implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static boolean agent;

    private final ClassLoader resources;
    private final BooleanSupplier client;
    /** Target (internal name) to the mixins merged into it; client mixins apart. */
    private final Map<String, List<ClassNode>> common = new HashMap<>();
    private final Map<String, List<ClassNode>> clientOnly = new HashMap<>();

    public MixinApplier(ClassLoader resources, BooleanSupplier client) {
        this.resources = resources;
        this.client = client;
        try {
            for (URL toml : Collections.list(resources.getResources("META-INF/neoforge.mods.toml"))) {
                // Any line of the form config = "..." anywhere in the toml counts as a mixin
                // config here, while NeoForge takes only the config entries of its [[mixins]]
                // tables.
                Matcher config = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(read(toml));
                while (config.find()) readConfig(config.group(1));
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Failed to read the mixin configs", e);
        }
    }

    /** The tests' start: java -javaagent:dbe-stubs-agent.jar. */
    public static void premain(String args, Instrumentation instrumentation) {
        agent = true;
        instrumentation.addTransformer(new MixinApplier(ClassLoader.getSystemClassLoader(),
            () -> "client".equals(System.getProperty("dbe.test.dist"))));
    }

    /** Whether the classes of this program have their mixins merged (agent or MixinClassLoader). */
    public static boolean applying(Class<?> type) {
        return agent || type.getClassLoader().getClass().getName().equals(MixinClassLoader.class.getName());
    }

    /**
     * Only the plugin's onLoad and shouldApplyMixin are called here, while Mixin also calls its
     * acceptTargets, getMixins, preApply and postApply. The config's refmap and priority are not
     * read either, so member names are not remapped and mixins merge in list order.
     */
    private void readConfig(String name) throws ReflectiveOperationException, IOException {
        JsonObject json;
        try (InputStream in = resources.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing mixin config " + name);
            json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        Object plugin = null;
        if (json.has("plugin")) {
            plugin = Class.forName(json.get("plugin").getAsString(), true, resources).getConstructor().newInstance();
            plugin.getClass().getMethod("onLoad", String.class).invoke(plugin, pkg);
        }
        // Mixin configs may also carry a server array, which Mixin applies only on a dedicated
        // server. Only mixins and client are read here, so server-only mixins are never merged.
        for (String side : List.of("mixins", "client")) {
            if (!json.has(side)) continue;
            for (JsonElement entry : json.getAsJsonArray(side)) {
                String mixinName = pkg + "." + entry.getAsString();
                ClassNode mixin = readClass(mixinName.replace('.', '/'));
                if (mixin == null || !mergeOnly(mixin)) continue;
                for (String target : targets(mixin)) {
                    boolean applies = plugin == null || (Boolean) plugin.getClass().getMethod("shouldApplyMixin", String.class, String.class)
                        .invoke(plugin, target.replace('/', '.'), mixinName);
                    if (applies) (side.equals("client") ? clientOnly : common).computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    private static boolean mergeOnly(ClassNode mixin) {
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) return false;
        List<AnnotationNode> annotations = new ArrayList<>();
        for (FieldNode field : mixin.fields) {
            if (field.visibleAnnotations != null) annotations.addAll(field.visibleAnnotations);
            if (field.invisibleAnnotations != null) annotations.addAll(field.invisibleAnnotations);
        }
        for (MethodNode method : mixin.methods) {
            if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
            if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
        }
        return annotations.stream().noneMatch(a -> a.desc.startsWith("Lorg/spongepowered/") || a.desc.startsWith("Lcom/llamalad7/"));
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        List<AnnotationNode> annotations = new ArrayList<>();
        if (mixin.invisibleAnnotations != null) annotations.addAll(mixin.invisibleAnnotations);
        if (mixin.visibleAnnotations != null) annotations.addAll(mixin.visibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals(MIXIN) || annotation.values == null) continue;
            // Only the value and targets entries of @Mixin are read here. Its priority, which
            // Mixin uses to order several mixins on one target, is ignored.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object value = annotation.values.get(i + 1);
                if (annotation.values.get(i).equals("value")) for (Object type : (List<?>) value) targets.add(((Type) type).getInternalName());
                if (annotation.values.get(i).equals("targets")) for (Object name : (List<?>) value) targets.add(((String) name).replace('.', '/'));
            }
        }
        return targets;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || name == null) return null;
        try {
            return transform(name, bytes);
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace(); // the JVM drops a transformer's exception without a word
            return null;
        }
    }

    /** The class with its mixins merged, or null when none applies to it. */
    public byte[] transform(String name, byte[] bytes) {
        List<ClassNode> mixins = new ArrayList<>(common.getOrDefault(name, List.of()));
        if (clientOnly.containsKey(name) && client.getAsBoolean()) mixins.addAll(clientOnly.get(name));
        if (mixins.isEmpty()) return null;
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (ClassNode mixin : mixins) merge(target, mixin);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                Set<String> supersOfA = new HashSet<>();
                for (String type = a; type != null; type = superName(type)) supersOfA.add(type);
                for (String type = b; type != null; type = superName(type)) if (supersOfA.contains(type)) return type;
                return "java/lang/Object";
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    /** The superclass, read from the class file (an interface counts as Object); null past Object. */
    private String superName(String type) {
        ClassNode node = readClass(type);
        if (node == null || (node.access & Opcodes.ACC_INTERFACE) != 0) return type.equals("java/lang/Object") ? null : "java/lang/Object";
        return node.superName;
    }

    private ClassNode readClass(String internalName) {
        try (InputStream in = resources.getResourceAsStream(internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        } catch (IOException e) {
            return null;
        }
    }

    /** Adds the mixin's interfaces, fields and methods to the target (a method of the same name and
     * descriptor is replaced); its field initialisers run in every target constructor after super(). */
    private static void merge(ClassNode target, ClassNode source) {
        String simpleName = source.name.substring(source.name.lastIndexOf('/') + 1);
        ClassNode mixin = new ClassNode();
        source.accept(new ClassRemapper(mixin, new Remapper() {
            @Override
            public String map(String internalName) {
                return internalName.equals(source.name) ? target.name : internalName;
            }

            @Override
            public String mapMethodName(String owner, String name, String descriptor) {
                return owner.equals(source.name) && name.startsWith("lambda$") ? name + "$" + simpleName : name;
            }
        }));
        for (String type : mixin.interfaces) if (!target.interfaces.contains(type)) target.interfaces.add(type);
        for (FieldNode field : mixin.fields) {
            target.fields.removeIf(f -> f.name.equals(field.name));
            target.fields.add(field);
        }
        for (MethodNode method : mixin.methods) {
            if ((method.access & Opcodes.ACC_ABSTRACT) != 0) continue;
            if (method.name.equals("<init>")) continue;
            if (method.name.equals("<clinit>")) {
                MethodNode clinit = target.methods.stream().filter(m -> m.name.equals("<clinit>")).findFirst().orElse(null);
                if (clinit == null) target.methods.add(method);
                else clinit.instructions.insert(copy(method, method.instructions.getFirst(), lastReturn(method)));
                continue;
            }
            target.methods.removeIf(m -> m.name.equals(method.name) && m.desc.equals(method.desc));
            target.methods.add(method);
        }
        MethodNode init = mixin.methods.stream().filter(m -> m.name.equals("<init>")).findFirst().orElse(null);
        if (init == null) return;
        AbstractInsnNode superCall = constructorCall(init);
        for (MethodNode constructor : target.methods) {
            if (!constructor.name.equals("<init>")) continue;
            AbstractInsnNode call = constructorCall(constructor);
            // A constructor that hands on to this(...) gets the initialisers there.
            if (((MethodInsnNode) call).owner.equals(target.name)) continue;
            constructor.instructions.insert(call, copy(init, superCall.getNext(), lastReturn(init)));
        }
    }

    /** The constructor's own super(...) or this(...) call (not one of an object it creates). */
    private static AbstractInsnNode constructorCall(MethodNode constructor) {
        int pending = 0;
        for (AbstractInsnNode insn : constructor.instructions) {
            if (insn.getOpcode() == Opcodes.NEW) pending++;
            if (insn.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>")) {
                if (pending == 0) return insn;
                pending--;
            }
        }
        throw new IllegalStateException("No super() call in a constructor of " + constructor.name);
    }

    private static AbstractInsnNode lastReturn(MethodNode method) {
        AbstractInsnNode insn = method.instructions.getLast();
        while (insn.getOpcode() != Opcodes.RETURN) insn = insn.getPrevious();
        return insn;
    }

    /** A copy of the instructions from first up to (not including) end. */
    private static InsnList copy(MethodNode method, AbstractInsnNode first, AbstractInsnNode end) {
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn : method.instructions) if (insn instanceof LabelNode label) labels.put(label, new LabelNode());
        InsnList copy = new InsnList();
        for (AbstractInsnNode insn = first; insn != end; insn = insn.getNext()) {
            if (insn.getType() != AbstractInsnNode.FRAME) copy.add(insn.clone(labels));
        }
        return copy;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
