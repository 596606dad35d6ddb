/*
 * Checks that the mixin configs named in neoforge.mods.toml list exactly the classes in the build
 * output that carry @Mixin.
 */
package cn.velvatec

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.junit.jupiter.api.Test

class MixinConfigTest {
    /** Every built @Mixin class is listed exactly once in the mixin configs that neoforge.mods.toml names. */
    @Test
    fun everyBuiltMixinIsListedOnce() {
        val toml = javaClass.getResource("/META-INF/neoforge.mods.toml")!!.readText()
        // Takes every config = "..." value, so several config entries are all read.
        val configs = Regex("""config\s*=\s*"([^"]+)"""").findAll(toml).map { it.groupValues[1] }.toList()
        val listed = configs.flatMap { name ->
            val json = JsonParser.parseString(javaClass.getResource("/$name")!!.readText()).asJsonObject
            val pkg = json["package"].asString
            // A config may lack any of the three arrays; entries turns a missing one into an empty
            // list.
            listOf("mixins", "client", "server").flatMap { key -> json.entries(key) }.map { "$pkg.$it" }
        }
        // Goes up four levels from cn/velvatec/npc/DbeNpc.class to reach the root of the class
        // output.
        val classes = Path.of(javaClass.getResource("/cn/velvatec/npc/DbeNpc.class")!!.toURI()).parent.parent.parent.parent
        val built = Files.walk(classes).use { files ->
            files.filter { it.toString().endsWith(".class") }.filter { file ->
                val node = ClassNode().also { ClassReader(Files.readAllBytes(file)).accept(it, ClassReader.SKIP_CODE) }
                // Reads invisible annotations, those kept in the class file but not at runtime;
                // SKIP_CODE leaves method bodies unparsed.
                node.invisibleAnnotations.orEmpty().any { it.desc == "Lorg/spongepowered/asm/mixin/Mixin;" }
            }.map { classes.relativize(it).toString().removeSuffix(".class").replace('/', '.').replace('\\', '.') }.toList()
        }
        // Comparing sorted lists means a duplicate listing fails, as does a class missing from
        // either side.
        assertEquals(built.sorted(), listed.sorted())
    }

    private fun JsonObject.entries(key: String): List<String> = getAsJsonArray(key)?.map { it.asString }.orEmpty()
}
