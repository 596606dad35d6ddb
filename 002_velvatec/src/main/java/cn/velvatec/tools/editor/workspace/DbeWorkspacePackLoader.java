/*
 * Builds the editor workspace's summary of every local pack by listing containers through
 * LocalPackAccess, reading each pack's pack.json, and, for non-ZIP packs, walking the content,
 * drafts and operations roots to count entries and build one asset tree per board. ZIP containers
 * only get an id, name and version, with no modules, no boards and zero counts. Board trees are
 * assembled from slash-separated path strings into MutableTreeNode maps, then frozen into
 * DbeWorkspaceTreeItem lists sorted by label at every level. Wherever a draft copy of a metadata
 * file exists, it replaces the official one. Most read failures fall back to empty lists, fallback
 * strings or zero counts instead of throwing.
 */
package cn.velvatec.tools.editor.workspace;

import cn.velvatec.model.ModelDefaultHumanoid;
import cn.velvatec.tools.storage.pack.LocalPackAccess;
import cn.velvatec.tools.storage.pack.LocalPackContainerKind;
import cn.velvatec.tools.storage.pack.LocalPackContainerRef;
import cn.velvatec.ui.DbeUiI18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public final class DbeWorkspacePackLoader {
  private DbeWorkspacePackLoader() {
  }

  /**
   * Any pack whose read throws becomes null in readContainer and is filtered out here. The sort
   * key is the id from pack.json when one is given, not necessarily the container id, and a
   * failure while listing containers yields an empty list.
   */
  public static List<DbeWorkspacePackInfo> read() {
    try {
      return LocalPackAccess.INSTANCE.listContainers().stream()
          .map(DbeWorkspacePackLoader::readContainer)
          .filter(Objects::nonNull)
          .sorted(Comparator.comparing(DbeWorkspacePackInfo::id))
          .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * For ZIP containers, only pack.json metadata is read. Every other kind goes through a
   * LocalPackAccess session, which supplies the three roots that readPack walks.
   */
  private static DbeWorkspacePackInfo readContainer(final LocalPackContainerRef ref) {
    try {
      if (ref.getKind() == LocalPackContainerKind.ZIP) {
        String name = ref.getPackId();
        String version = "1.0";
        // The charset only affects how ZipFile decodes entry names. If opening or parsing under
        // UTF-8 throws, the catch below moves on to GBK. The pack.json body itself is always
        // decoded as UTF-8.
        for (java.nio.charset.Charset charset : List.of(java.nio.charset.StandardCharsets.UTF_8, java.nio.charset.Charset.forName("GBK"))) {
          try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ref.getContainer().toFile(), charset)) {
            java.util.zip.ZipEntry entry = zip.getEntry("pack.json");
            // A missing pack.json is a normal result: it returns the defaults at once, without
            // trying the second charset.
            if (entry == null) {
              return new DbeWorkspacePackInfo(ref.getPackId(), name, version, ref.getContainer(), List.of(), List.of(), 0, 0);
            }
            try (InputStream input = zip.getInputStream(entry)) {
              // Reading one byte past the 1 MiB limit tells an exactly-1048576-byte file
              // (accepted) apart from a larger one, for example 1048577 bytes, which is rejected
              // with default metadata.
              byte[] bytes = input.readNBytes(1024 * 1024 + 1);
              if (bytes.length > 1024 * 1024) {
                return new DbeWorkspacePackInfo(ref.getPackId(), name, version, ref.getContainer(), List.of(), List.of(), 0, 0);
              }
              // A body that is not a JSON object throws here, and the loop then retries with the
              // next charset.
              JsonObject meta = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
              name = text(meta, "displayName", text(meta, "name", name));
              version = text(meta, "version", version);
            }
            return new DbeWorkspacePackInfo(ref.getPackId(), name, version, ref.getContainer(), List.of(), List.of(), 0, 0);
          } catch (Exception ignored) {
            // Try another supported charset.
          }
        }
        // Reached only when both charsets failed, so the pack still appears, using its container
        // id and version 1.0.
        return new DbeWorkspacePackInfo(ref.getPackId(), name, version, ref.getContainer(), List.of(), List.of(), 0, 0);
      }
      return LocalPackAccess.INSTANCE.read(ref.getPackId(), session -> readPack(
          ref,
          session.getPackRoot(),
          session.getDraftsRoot(),
          session.getOperationsRoot()
      ));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The id, name and version come from pack.json, with the container id as the last fallback.
   * Board asset lookups still pass ref.getPackId(), so the resources board queries the runtime
   * bridge by container id even when pack.json declares a different id.
   */
  private static DbeWorkspacePackInfo readPack(final LocalPackContainerRef ref, final java.nio.file.Path contentRoot, final java.nio.file.Path draftsRoot, final java.nio.file.Path operationsRoot) {
    JsonObject meta = readMeta(contentRoot.resolve("pack.json"));
    String id = text(meta, "id", ref.getPackId());
    String name = text(meta, "displayName", text(meta, "name", id));
    String version = text(meta, "version", "1.0");
    List<String> modules = moduleNames(contentRoot.resolve("files"));
    List<DbeWorkspaceSectionInfo> boards = boards(ref.getPackId(), contentRoot, draftsRoot, operationsRoot, meta, modules);
    int draftCount = countChildren(draftsRoot);
    int operationCount = countChildren(operationsRoot);
    return new DbeWorkspacePackInfo(id, name, version, ref.getContainer(), modules, boards, draftCount, operationCount);
  }

  /**
   * Returns an empty object when the file is missing, unparsable or not a JSON object, so callers
   * can always chain text() on the result.
   */
  private static JsonObject readMeta(final java.nio.file.Path path) {
    if (!Files.isRegularFile(path)) {
      return new JsonObject();
    }
    try (java.io.Reader reader = Files.newBufferedReader(path)) {
      JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
      return object == null ? new JsonObject() : object;
    } catch (Exception ignored) {
      return new JsonObject();
    }
  }

  /**
   * A primitive is returned as its string form, so a numeric version 2 becomes "2". An object
   * yields its "text" member, for example {"text":"Guards"} gives "Guards". An array, or an object
   * without "text", gives the fallback.
   */
  private static String text(final JsonObject object, final String key, final String fallback) {
    if (!object.has(key) || object.get(key).isJsonNull()) {
      return fallback;
    }
    try {
      if (object.get(key).isJsonPrimitive()) {
        return object.get(key).getAsString();
      }
      JsonObject nested = object.getAsJsonObject(key);
      return nested.has("text") ? nested.get("text").getAsString() : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Returns the immediate subdirectory names under files/, sorted case-insensitively; boards()
   * adds these as extra boards when no board of that name exists yet.
   */
  private static List<String> moduleNames(final java.nio.file.Path filesDir) {
    if (!Files.isDirectory(filesDir)) {
      return List.of();
    }
    try (Stream<java.nio.file.Path> paths = Files.list(filesDir)) {
      return paths.filter(Files::isDirectory)
          .map(path -> path.getFileName().toString())
          .sorted(String.CASE_INSENSITIVE_ORDER)
          .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * Board order follows the LinkedHashMap: the built-in defaults first, then ids that appear only
   * in pack.json in their JSON key order, then module directories not yet present.
   */
  private static List<DbeWorkspaceSectionInfo> boards(
      final String packId,
      final java.nio.file.Path contentRoot,
      final java.nio.file.Path draftsRoot,
      final java.nio.file.Path operationsRoot,
      final JsonObject meta,
      final List<String> modules
  ) {
    Map<String, BoardMeta> boardMeta = defaultBoards();
    if (meta.has("boards") && meta.get("boards").isJsonObject()) {
      JsonObject boards = meta.getAsJsonObject("boards");
      for (String id : boards.keySet()) {
        JsonObject board = boards.get(id).isJsonObject() ? boards.getAsJsonObject(id) : new JsonObject();
        // For a built-in id, the pack cannot rename the board, because its localized name is kept;
        // only custom ids take displayName from the JSON. Both kinds can change enabled.
        BoardMeta fallback = boardMeta.getOrDefault(id, new BoardMeta(displayName(id), true));
        String displayName = boardMeta.containsKey(id)
            ? fallback.displayName()
            : text(board, "displayName", fallback.displayName());
        // A board entry that is not an object was replaced by an empty object above, so it keeps
        // the fallback state, which is enabled.
        boolean enabled = booleanValue(board, "enabled", fallback.enabled());
        boardMeta.put(id, new BoardMeta(displayName, enabled));
      }
    }
    for (String module : modules) {
      // putIfAbsent keeps any earlier setting. For example, {"quests":{"enabled":false}} in
      // pack.json together with a files/quests directory leaves the quests board disabled.
      boardMeta.putIfAbsent(module, new BoardMeta(displayName(module), true));
    }
    return boardMeta.entrySet().stream()
        .map(entry -> board(packId, contentRoot, draftsRoot, operationsRoot, entry.getKey(), entry.getValue()))
        .toList();
  }

  /**
   * Eleven built-in boards, all enabled by default; the list order is the display order.
   */
  private static Map<String, BoardMeta> defaultBoards() {
    Map<String, BoardMeta> boards = new LinkedHashMap<>();
    for (String id : List.of("npc", "state_tree", "animation_blueprint", "resources", "actions", "notifications", "tags", "input_mapping", "others", "skills", "attributes")) {
      boards.put(id, new BoardMeta(displayName(id), true));
    }
    return boards;
  }

  private static DbeWorkspaceSectionInfo board(
      final String packId,
      final java.nio.file.Path contentRoot,
      final java.nio.file.Path draftsRoot,
      final java.nio.file.Path operationsRoot,
      final String id,
      final BoardMeta meta
  ) {
    // The three counts cover files/<id>, drafts/<id> and operations/<id>. They come from
    // countChildren, so they include directories as well as files.
    return new DbeWorkspaceSectionInfo(
        id,
        meta.displayName(),
        meta.enabled(),
        countChildren(contentRoot.resolve("files").resolve(id)),
        countChildren(draftsRoot.resolve(id)),
        countChildren(operationsRoot.resolve(id)),
        assets(packId, id, contentRoot.resolve("files").resolve(id), draftsRoot.resolve(id))
    );
  }

  private static List<DbeWorkspaceTreeItem> assets(final String packId, final String boardId, final java.nio.file.Path root, final java.nio.file.Path draftRoot) {
    return switch (boardId) {
      // NPC assets are directories holding entity.nbt in either the official or the draft tree.
      // They form a flat list, not a hierarchy, so "a/b" stays a single item whose label comes
      // from preset.json displayName.
      case "npc" -> Stream.concat(
          markerAssetPaths(root, "entity.nbt").stream(),
          markerAssetPaths(draftRoot, "entity.nbt").stream()
      ).distinct().sorted(String.CASE_INSENSITIVE_ORDER)
          .map(id -> new DbeWorkspaceTreeItem(id, text(readMetaPreferDraft(root.resolve(id).resolve("preset.json"), draftRoot.resolve(id).resolve("preset.json")), "displayName", id), List.of(), DbeWorkspaceTreeItemKind.NPC, id)).toList();
      case "state_tree" -> stateTreeAssets(root, draftRoot);
      // Animation graphs are immediate directories containing graph.json. The asset id comes from
      // manifest.json, and the label comes from settings.json display_name, falling back to the
      // directory name.
      case "animation_blueprint" -> hierarchy(
          Stream.concat(animationGraphDirectoryNames(root).stream(), animationGraphDirectoryNames(draftRoot).stream()).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList(),
          DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
          path -> graphId(root.resolve(path), draftRoot.resolve(path)),
          path -> text(readMetaPreferDraft(root.resolve(path).resolve("settings.json"), draftRoot.resolve(path).resolve("settings.json")), "display_name", path.substring(path.lastIndexOf('/') + 1)));
      case "actions" -> actionAssets(root, draftRoot);
      case "resources" -> resourceAssets(packId, root);
      // Any other board lists one asset per directory of files; assetId turns a path "ns/cat/name"
      // into "[cat]ns:name".
      default -> hierarchy(assetPaths(root), leafKind(boardId), DbeWorkspacePackLoader::assetId);
    };
  }

  /**
   * Trees outside namespaces/ are listed first under the dbe_npc namespace. Each directory under
   * namespaces/, official then draft, is then treated as its own namespace, in discovery order
   * rather than sorted. A listing failure is rethrown unchecked instead of being skipped.
   */
  private static List<DbeWorkspaceTreeItem> stateTreeAssets(final java.nio.file.Path root, final java.nio.file.Path draftRoot) {
    List<DbeWorkspaceTreeItem> result = new ArrayList<>(stateTreeAssets(root, draftRoot, "dbe_npc"));
    Set<String> namespaces = new LinkedHashSet<>();
    for (java.nio.file.Path source : List.of(root.resolve("namespaces"), draftRoot.resolve("namespaces"))) {
      if (!Files.isDirectory(source)) {
        continue;
      }
      try (Stream<java.nio.file.Path> paths = Files.list(source)) {
        paths.filter(Files::isDirectory).map(path -> path.getFileName().toString()).forEach(namespaces::add);
      } catch (java.io.IOException failure) {
        throw new java.io.UncheckedIOException(failure);
      }
    }
    for (String namespace : namespaces) {
      result.addAll(stateTreeAssets(root.resolve("namespaces").resolve(namespace), draftRoot.resolve("namespaces").resolve(namespace), namespace));
    }
    return result;
  }

  /**
   * The removeIf keeps the top-level pass from listing namespaced trees a second time, since the
   * markers below namespaces/ are also found by the walk.
   */
  private static List<DbeWorkspaceTreeItem> stateTreeAssets(final java.nio.file.Path root, final java.nio.file.Path draftRoot, final String namespace) {
    MutableTreeNode rootNode = new MutableTreeNode("", "");
    Set<String> paths = new LinkedHashSet<>();
    paths.addAll(markerAssetPaths(root, "tree.scxml"));
    paths.addAll(markerAssetPaths(draftRoot, "tree.scxml"));
    paths.removeIf(path -> path.startsWith("namespaces/"));
    Set<String> packageIds = new LinkedHashSet<>();
    // Directories with a state_tree_pack.json become package folders even when they contain no
    // trees yet.
    for (java.nio.file.Path source : List.of(root, draftRoot)) {
      if (!Files.isDirectory(source)) {
        continue;
      }
      try (Stream<java.nio.file.Path> directories = Files.list(source)) {
        directories.filter(Files::isDirectory)
            .filter(path -> Files.isRegularFile(path.resolve("state_tree_pack.json")))
            .map(path -> path.getFileName().toString())
            .forEach(packageIds::add);
      } catch (Exception ignored) {
        // Package metadata is optional; tree paths remain authoritative.
      }
    }
    for (String packageId : packageIds) {
      JsonObject manifest = readMetaPreferDraft(root.resolve(packageId).resolve("state_tree_pack.json"), draftRoot.resolve(packageId).resolve("state_tree_pack.json"));
      String packageDisplayName = text(manifest, "displayName", packageId).trim();
      MutableTreeNode packageNode = new MutableTreeNode(packageId, packageDisplayName.isBlank() ? packageId : packageDisplayName);
      packageNode.assetId = packageId;
      packageNode.kind = DbeWorkspaceTreeItemKind.FOLDER;
      rootNode.children.put(packageId, packageNode);
    }
    for (String path : paths) {
      String[] parts = path.split("/");
      // A single-segment path is a tree at the root. If its name equals a package id, the put
      // replaces that package node.
      if (parts.length < 2) {
        MutableTreeNode tree = new MutableTreeNode(path, text(readMetaPreferDraft(root.resolve(path).resolve("tree.state_tree_editor.json"), draftRoot.resolve(path).resolve("tree.state_tree_editor.json")), "displayName", path));
        tree.kind = DbeWorkspaceTreeItemKind.STATE_TREE;
        tree.assetId = namespace + ":state_trees/" + path;
        rootNode.children.put(path, tree);
        continue;
      }
      // With several segments, the first is always treated as the package, with or without a
      // manifest. For example, "combat/guard/patrol" in namespace dbe_npc gives the package
      // combat, the folder guard and the leaf patrol, whose asset id is
      // "dbe_npc:state_trees/combat/guard/patrol".
      String packageId = parts[0];
      String localTreeId = String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length));
      JsonObject manifest = readMetaPreferDraft(root.resolve(packageId).resolve("state_tree_pack.json"), draftRoot.resolve(packageId).resolve("state_tree_pack.json"));
      String packageDisplayName = text(manifest, "displayName", packageId).trim();
      String packageLabel = packageDisplayName.isBlank() ? packageId : packageDisplayName;
      String manifestTreeDisplayName = treeDisplayName(manifest, localTreeId, parts[parts.length - 1]).trim();
      // The label comes from the editor file's displayName, then the manifest trees entry matching
      // the local id ("guard/patrol" in the example), then the last segment.
      String treeLabel = text(readMetaPreferDraft(root.resolve(path).resolve("tree.state_tree_editor.json"), draftRoot.resolve(path).resolve("tree.state_tree_editor.json")),
          "displayName", manifestTreeDisplayName.isBlank() ? parts[parts.length - 1] : manifestTreeDisplayName);
      // The label only applies when the node is new; packages created in the loop above keep their
      // manifest label.
      MutableTreeNode packageNode = rootNode.children.computeIfAbsent(packageId, key -> new MutableTreeNode(key, packageLabel));
      packageNode.assetId = packageId;
      packageNode.kind = DbeWorkspaceTreeItemKind.FOLDER;
      MutableTreeNode node = packageNode;
      String[] localParts = java.util.Arrays.copyOfRange(parts, 1, parts.length);
      for (int index = 0; index < localParts.length; index++) {
        String segment = localParts[index];
        boolean leaf = index == localParts.length - 1;
        // Intermediate segments stay FOLDER nodes with an empty asset id; only the last segment
        // becomes a STATE_TREE.
        node = node.children.computeIfAbsent(segment, key -> new MutableTreeNode(key, key));
        if (leaf) {
          node.label = treeLabel;
          node.kind = DbeWorkspaceTreeItemKind.STATE_TREE;
          node.assetId = namespace + ":state_trees/" + path;
        }
      }
    }
    return rootNode.children.values().stream().sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER)).map(MutableTreeNode::freeze).toList();
  }

  /**
   * The draft file wins entirely, with no merge. A draft that exists but does not parse gives an
   * empty object, not the official content.
   */
  private static JsonObject readMetaPreferDraft(final java.nio.file.Path official, final java.nio.file.Path draft) {
    return Files.isRegularFile(draft) ? readMeta(draft) : readMeta(official);
  }

  /**
   * Uses the first object in "trees" whose id matches; a blank displayName there counts as
   * missing.
   */
  private static String treeDisplayName(final JsonObject manifest, final String localTreeId, final String fallback) {
    if (!manifest.has("trees") || !manifest.get("trees").isJsonArray()) {
      return fallback;
    }
    for (JsonElement element : manifest.getAsJsonArray("trees")) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject tree = element.getAsJsonObject();
      if (localTreeId.equals(text(tree, "id", ""))) {
        String displayName = text(tree, "displayName", fallback).trim();
        return displayName.isBlank() ? fallback : displayName;
      }
    }
    return fallback;
  }

  /**
   * Groups are keyed "namespace/category/name". Models reported by the runtime bridge are added
   * first and flagged as models; animation files found on disk are then attached to them or create
   * animation-only groups. If root is not a directory, the result is empty even when the bridge
   * reports models.
   */
  private static List<DbeWorkspaceTreeItem> resourceAssets(final String packId, final java.nio.file.Path root) {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    Map<String, ResourceGroup> groups = new LinkedHashMap<>();
    for (cn.velvatec.model.ModelIndex model : cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge.INSTANCE.modelsInPack(packId)) {
      String namespace = model.getLocation().getNamespace();
      String category = model.getType();
      String name = model.getLocation().getPath();
      ResourceGroup group = new ResourceGroup(namespace, category, name);
      group.model = true;
      groups.put(namespace + "/" + category + "/" + name, group);
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(root)) {
      paths.filter(Files::isRegularFile)
          .map(root::relativize)
          .forEach(relative -> {
            String normalized = relative.toString().replace('\\', '/');
            String[] parts = normalized.split("/");
            // Only files at least four segments deep count. For example,
            // "minecraft/entity/guard/attack.animation.json" joins the group
            // minecraft/entity/guard, while anything shallower is ignored.
            if (parts.length < 4) {
              return;
            }
            String namespace = parts[0];
            String category = parts[1];
            String assetName = parts[2];
            String fileName = parts[parts.length - 1];
            if (namespace.isBlank() || category.isBlank() || assetName.isBlank()) {
              return;
            }
            String lower = fileName.toLowerCase(Locale.ROOT);
            boolean animationFile = lower.endsWith(".animation.json");
            if (!animationFile) {
              return;
            }
            String key = namespace + "/" + category + "/" + assetName;
            ResourceGroup group = groups.computeIfAbsent(key, k -> new ResourceGroup(namespace, category, assetName));
            group.animations.add(normalized);
          });
    } catch (Exception ignored) {
      // A failed walk discards everything, including the groups already built from models.
      return List.of();
    }

    MutableTreeNode rootNode = new MutableTreeNode("", "");
    // The localized suffixes are looked up once and reused for every label.
    String modelSuffix = DbeUiI18n.text("screen.dbe_npc.workspace.asset.model");
    String animationSuffix = DbeUiI18n.text("screen.dbe_npc.workspace.asset.animation");
    groups.values().stream()
        .sorted(Comparator
            .comparing((ResourceGroup group) -> group.namespace, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(group -> group.category, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(group -> group.assetName, String.CASE_INSENSITIVE_ORDER))
        .forEach(group -> {
          // The model index has the form "[category]namespace:name". The player default model is
          // never selectable, and a group that only has animations stays a plain FOLDER.
          String modelIndex = "[" + group.category + "]" + group.namespace + ":" + group.assetName;
          boolean legacyPlayer = ModelDefaultHumanoid.isPlayerDefaultModel(cn.velvatec.model.ModelIndex.parse(modelIndex));
          boolean selectableModel = group.model && !legacyPlayer;
          MutableTreeNode namespaceNode = rootNode.children.computeIfAbsent(group.namespace, key -> new MutableTreeNode(key, key));
          MutableTreeNode categoryNode = namespaceNode.children.computeIfAbsent(group.category, key -> new MutableTreeNode(key, key));
          MutableTreeNode asset = categoryNode.children.computeIfAbsent(
              group.assetName,
              key -> new MutableTreeNode(
                  key,
                  ModelDefaultHumanoid.isAnimatedPlayer(cn.velvatec.model.ModelIndex.parse(modelIndex))
                      ? DbeUiI18n.text("screen.dbe_npc.workspace.player.model.animated_vanilla")
                      : selectableModel ? group.assetName + " (" + modelSuffix + ")" : key));
          if (selectableModel) {
            asset.kind = DbeWorkspaceTreeItemKind.MODEL;
            asset.assetId = modelIndex;
          }
          group.animations.stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(relativeFile -> {
            String fileName = relativeFile.substring(relativeFile.lastIndexOf('/') + 1);
            // The suffix match ignored case, but its length is the same in any case, so
            // "Attack.Animation.json" loses its final 15 characters and yields "Attack".
            String stem = fileName.substring(0, fileName.length() - ".animation.json".length());
            MutableTreeNode animationParent = asset;
            String[] fileParts = relativeFile.split("/");
            // Directories between the asset segment and the file name become folders beneath the
            // asset node.
            for (int index = 3; index < fileParts.length - 1; index++) {
              String directory = fileParts[index];
              animationParent = animationParent.children.computeIfAbsent(directory, key -> new MutableTreeNode(key, key));
            }
            // The node id uses the full relative path, which keeps it unique. The asset id keeps
            // only the file name, without the intermediate directories.
            MutableTreeNode animation = new MutableTreeNode("animation:" + relativeFile, stem + " (" + animationSuffix + ")");
            animation.kind = DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION;
            animation.assetId = modelIndex + "::" + fileName;
            animationParent.children.put(animation.id, animation);
          });
        });
    return rootNode.children.values().stream()
        .sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER))
        .map(MutableTreeNode::freeze)
        .toList();
  }

  /**
   * Each file maps to its parent directory relative to root, and distinct() merges files that
   * share a directory. A file directly in root maps to its name without extension: "readme.txt"
   * gives "readme", while ".hidden" stays as is because its dot is at index 0.
   */
  private static List<String> assetPaths(final java.nio.file.Path root) {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(root)) {
      return paths.filter(Files::isRegularFile)
          .map(root::relativize)
          .map(java.nio.file.Path::toString)
          .map(path -> path.replace('\\', '/'))
          .filter(path -> !path.equalsIgnoreCase(".gitkeep") && !path.endsWith("/.gitkeep"))
          .map(path -> {
            int separator = path.lastIndexOf('/');
            if (separator >= 0) {
              return path.substring(0, separator);
            }
            int extension = path.lastIndexOf('.');
            return extension > 0 ? path.substring(0, extension) : path;
          })
          .filter(name -> !name.isBlank())
          .distinct()
          .sorted(String.CASE_INSENSITIVE_ORDER)
          .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * Returns every directory, at any depth, that directly holds the marker file. A marker sitting
   * in root itself gives a blank path, which is dropped.
   */
  private static List<String> markerAssetPaths(final java.nio.file.Path root, final String markerFileName) {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(root)) {
      return paths.filter(Files::isRegularFile)
        .filter(path -> path.getFileName().toString().equals(markerFileName))
        .map(java.nio.file.Path::getParent)
        .map(root::relativize)
        .map(java.nio.file.Path::toString)
        .map(path -> path.replace('\\', '/'))
        .filter(path -> !path.isBlank())
        .distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * Returns the immediate subdirectory names, sorted case-insensitively; empty when root is
   * missing or cannot be listed.
   */
  private static List<String> immediateDirectoryNames(final java.nio.file.Path root) {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<java.nio.file.Path> paths = Files.list(root)) {
      return paths.filter(Files::isDirectory)
        .map(path -> path.getFileName().toString())
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * Not sorted here; the caller merges the official and draft lists and then sorts them.
   */
  private static List<String> animationGraphDirectoryNames(final java.nio.file.Path root) {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<java.nio.file.Path> paths = Files.list(root)) {
      return paths.filter(Files::isDirectory)
        .filter(path -> Files.isRegularFile(path.resolve("graph.json")))
        .map(path -> path.getFileName().toString())
        .toList();
    } catch (Exception ignored) {
      return List.of();
    }
  }

  /**
   * Actions are directories holding action.json at any depth. Top-level directories without
   * action.json, in either root, become categories. Actions outside every category fall into a
   * final localized "uncategorized" group, which is added only when it would be non-empty.
   */
  private static List<DbeWorkspaceTreeItem> actionAssets(final java.nio.file.Path root, final java.nio.file.Path draftRoot) {
    List<String> actionIds = Stream.concat(markerAssetPaths(root, "action.json").stream(), markerAssetPaths(draftRoot, "action.json").stream())
        .distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
    Set<String> remaining = new LinkedHashSet<>(actionIds);
    List<DbeWorkspaceTreeItem> groups = new ArrayList<>();
    Set<String> directoryNames = new LinkedHashSet<>();
    for (java.nio.file.Path sourceRoot : List.of(root, draftRoot)) {
      if (!Files.isDirectory(sourceRoot)) {
        continue;
      }
      try (Stream<java.nio.file.Path> directories = Files.list(sourceRoot)) {
        // Each root is checked on its own, so a directory that has action.json only in the other
        // root still becomes a category here.
        directories.filter(path -> Files.isDirectory(path) && !Files.exists(path.resolve("action.json")))
            .map(path -> path.getFileName().toString())
            .forEach(directoryNames::add);
      } catch (java.io.IOException exception) {
        throw new java.io.UncheckedIOException(exception);
      }
    }
    directoryNames.stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(name -> {
      // An action "melee/slash" goes under the category melee with the label "slash". Categories
      // with no actions are still listed.
      List<DbeWorkspaceTreeItem> children = actionIds.stream()
        .filter(id -> id.startsWith(name + "/"))
        .map(id -> {
          // toList() runs this removal before the remaining set is checked below, so claimed
          // actions never appear twice.
          remaining.remove(id);
          return new DbeWorkspaceTreeItem("action:" + id, id.substring(name.length() + 1), List.of(), DbeWorkspaceTreeItemKind.ACTION, id);
        })
        .toList();
      groups.add(new DbeWorkspaceTreeItem("category:" + name, name, children, DbeWorkspaceTreeItemKind.ACTION_CATEGORY, name));
    });
    if (!remaining.isEmpty()) {
      List<DbeWorkspaceTreeItem> actions = remaining.stream()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .map(actionId -> new DbeWorkspaceTreeItem("action:" + actionId, actionId, List.of(), DbeWorkspaceTreeItemKind.ACTION, actionId))
        .toList();
      groups.add(new DbeWorkspaceTreeItem("category:uncategorized", DbeUiI18n.text("screen.dbe_npc.animation_editor.action.category.uncategorized"), actions, DbeWorkspaceTreeItemKind.ACTION_CATEGORY, "uncategorized"));
    }
    return List.copyOf(groups);
  }

  private static List<DbeWorkspaceTreeItem> hierarchy(List<String> paths) {
    return hierarchy(paths, DbeWorkspaceTreeItemKind.OTHER, path -> path);
  }

  private static DbeWorkspaceTreeItemKind leafKind(String boardId) {
    if (boardId.equals("npc")) return DbeWorkspaceTreeItemKind.NPC;
    return DbeWorkspaceTreeItemKind.OTHER;
  }

  /**
   * For example, "ns/cat/a/b" becomes "[cat]ns:a/b"; paths with fewer than three segments are
   * returned unchanged.
   */
  private static String assetId(String path) {
    String[] parts = path.split("/");
    if (parts.length >= 3) return "[" + parts[1] + "]" + parts[0] + ":" + String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length));
    return path;
  }

  private static List<DbeWorkspaceTreeItem> hierarchy(List<String> paths, DbeWorkspaceTreeItemKind leafKind, Function<String, String> assetId) {
    return hierarchy(paths, leafKind, assetId, path -> path.substring(path.lastIndexOf('/') + 1));
  }

  /**
   * Blank segments from doubled slashes are skipped. Only the node at the end of each path gets
   * the leaf kind, asset id and label. A path that is a prefix of another becomes a leaf that also
   * has children.
   */
  private static List<DbeWorkspaceTreeItem> hierarchy(List<String> paths, DbeWorkspaceTreeItemKind leafKind, Function<String, String> assetId, Function<String, String> label) {
    MutableTreeNode root = new MutableTreeNode("", "");
    for (String path : paths) {
      MutableTreeNode node = root;
      for (String segment : path.split("/")) {
        if (!segment.isBlank()) node = node.children.computeIfAbsent(segment, key -> new MutableTreeNode(key, key));
      }
      node.kind = leafKind;
      node.assetId = assetId.apply(path);
      node.label = label.apply(path);
    }
    return root.children.values().stream().sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER)).map(MutableTreeNode::freeze).toList();
  }

  /**
   * Falls back to "dbe_npc:animation_graphs/<directory name>" when graph_id is missing or blank.
   */
  private static String graphId(java.nio.file.Path directory, java.nio.file.Path draftDirectory) {
    JsonObject manifest = readMetaPreferDraft(directory.resolve("manifest.json"), draftDirectory.resolve("manifest.json"));
    String fallback = "dbe_npc:animation_graphs/" + directory.getFileName();
    String value = text(manifest, "graph_id", fallback).trim();
    return value.isBlank() ? fallback : value;
  }

  /**
   * A string or number primitive goes through Gson's string parsing, so only text equal to true,
   * ignoring case, gives true. An object or array throws and gives the fallback.
   */
  private static boolean booleanValue(final JsonObject object, final String key, final boolean fallback) {
    if (!object.has(key) || object.get(key).isJsonNull()) {
      return fallback;
    }
    try {
      return object.get(key).getAsBoolean();
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * The eleven built-in ids get localized names; any other id is shown as it is.
   */
  private static String displayName(final String id) {
    return switch (id) {
      case "npc" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.npc");
      case "state_tree" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.state_tree");
      case "animation_blueprint" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint");
      case "resources" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.resources");
      case "actions" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.actions");
      case "notifications" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.notifications");
      case "tags" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.tags");
      case "input_mapping" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.input_mapping");
      case "others" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.others");
      case "skills" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.skills");
      case "attributes" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.attributes");
      default -> id;
    };
  }

  /**
   * Counts every file and directory below root at any depth, except root and .gitkeep. For
   * example, drafts/npc/guard/entity.nbt counts as 2. A failure during the walk gives 0.
   */
  private static int countChildren(final java.nio.file.Path root) {
    if (!Files.isDirectory(root)) {
      return 0;
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(root)) {
      return (int) paths.filter(path -> !path.equals(root))
          .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).equals(".gitkeep"))
          .count();
    } catch (Exception ignored) {
      return 0;
    }
  }

  private record BoardMeta(String displayName, boolean enabled) {
  }

  /**
   * The model flag is set only for groups reported by the runtime bridge. animations holds
   * relative file paths, and as a set it drops duplicates.
   */
  private static final class ResourceGroup {
    private final String namespace;
    private final String category;
    private final String assetName;
    private boolean model;
    private final Set<String> animations = new LinkedHashSet<>();

    private ResourceGroup(final String namespace, final String category, final String assetName) {
      this.namespace = namespace;
      this.category = category;
      this.assetName = assetName;
    }
  }

  /**
   * Children are keyed by segment, so paths that share a prefix merge into one branch. New nodes
   * default to FOLDER with an empty asset id until a builder sets a leaf.
   */
  private static final class MutableTreeNode {
    private final String id;
    private String label;
    private final Map<String, MutableTreeNode> children = new LinkedHashMap<>();
    private DbeWorkspaceTreeItemKind kind = DbeWorkspaceTreeItemKind.FOLDER;
    private String assetId = "";

    private MutableTreeNode(final String id, final String label) {
      this.id = id;
      this.label = label;
    }

    /**
     * Recursively sorts the children by label, ignoring case, at every level, and produces a
     * DbeWorkspaceTreeItem for each one.
     */
    private DbeWorkspaceTreeItem freeze() {
      List<DbeWorkspaceTreeItem> frozenChildren = children.values().stream()
          .sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER))
          .map(MutableTreeNode::freeze)
          .toList();
      return new DbeWorkspaceTreeItem(id, label, frozenChildren, kind, assetId);
    }
  }
}
