// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the server's blueprint store: JSON files under the world's blueprint folder, read by name.
package ltd.opens.mg.mc.core.blueprint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public class BlueprintManager {
    private final Path blueprintsDir;
    private final Map<String, JsonObject> cache = new ConcurrentHashMap<>();

    public BlueprintManager(Path blueprintsDir) {
        this.blueprintsDir = blueprintsDir;
    }

    public Path getBlueprintsDir(ServerLevel level) {
        return blueprintsDir;
    }

    /** A name is a relative .json path without ".." parts. */
    public boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.isBlank() || fileName.contains("..") || fileName.startsWith("/")) {
            return false;
        }
        return fileName.endsWith(".json") && !fileName.matches(".*[*?\"<>|:].*");
    }

    public JsonObject getBlueprint(ServerLevel level, String name) {
        return getBlueprint(name);
    }

    /** The blueprint with this name (".json" optional), or null. */
    public JsonObject getBlueprint(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String fileName = name.endsWith(".json") ? name : name + ".json";
        if (!isValidFileName(fileName)) {
            return null;
        }
        return cache.computeIfAbsent(fileName, key -> {
            Path file = blueprintsDir.resolve(key);
            try {
                return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
    }

    public void saveBlueprint(String name, JsonObject blueprint) throws IOException {
        String fileName = name.endsWith(".json") ? name : name + ".json";
        if (!isValidFileName(fileName)) {
            throw new IOException("Invalid blueprint name " + name);
        }
        Path file = blueprintsDir.resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, blueprint.toString());
        cache.put(fileName, blueprint);
    }

    public void clearCache() {
        cache.clear();
    }
}
