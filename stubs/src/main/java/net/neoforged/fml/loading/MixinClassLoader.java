// Stand-in for the class loader that NeoForge's loader runs the game in (the host, not served here):
// it loads the program's class path itself and hands each class to the MixinApplier before defining
// it, so the mods' mixins are merged into their targets as the classes load. The launcher re-runs
// itself in one when it is started without the mixin agent (exec:java runs it in Maven's JVM).
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public final class MixinClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final MixinApplier applier;

    private MixinClassLoader(URL[] urls, boolean client) {
        super(urls, ClassLoader.getPlatformClassLoader());
        this.applier = new MixinApplier(this, () -> client);
    }

    /** Runs main(args) of the class again, loaded by a MixinClassLoader over the same class path. */
    public static void run(Class<?> main, String[] args) throws Exception {
        URL[] urls = main.getClassLoader() instanceof URLClassLoader loader ? loader.getURLs() : classPath();
        MixinClassLoader loader = new MixinClassLoader(urls, List.of(args).contains("--client"));
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(main.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(entry).toURI().toURL());
        return urls.toArray(URL[]::new);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/');
        URL url = findResource(path + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Null while the applier itself is being made (it loads the configs' plugins).
        byte[] merged = applier == null ? null : applier.transform(path, bytes);
        if (merged != null) bytes = merged;
        return defineClass(name, bytes, 0, bytes.length);
    }
}
