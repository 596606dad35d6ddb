/*
 * Builds the editor workspace's list of local packs. Each pack becomes a DbeWorkspacePackInfo,
 * sorted by id, and any container that fails to read is dropped instead of breaking the list. read
 * lists the containers, and readContainer opens each one in a LocalPackAccess read session.
 * readPack then combines pack.json metadata, the module folders under files, the board sections,
 * and the draft and operation counts. Boards start from nine defaults, are overridden by pack.json
 * "boards" and are extended by module folders. Each board's assets come from a board-specific
 * builder that fills MutableTreeNode maps and freezes them into immutable DbeWorkspaceTreeItem
 * trees sorted by label.
 */
package cn.velvatec.tools.editor.workspace;

import cn.velvatec.tools.editor.DbeUiI18n;
import cn.velvatec.tools.storage.pack.LocalPackAccess;
import cn.velvatec.tools.storage.pack.LocalPackContainerRef;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class DbeWorkspacePackLoader {
    /**
     * Only static methods exist, so the private constructor prevents instances.
     */
    private DbeWorkspacePackLoader() {
    }

    /**
     * Reads every container and drops the nulls that readContainer returns on failure. If listing
     * the containers itself throws, the result is an empty list rather than an exception.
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
     * Runs readPack inside a read session for the container's pack id, passing the session's pack,
     * drafts and operations roots. Any exception, including one thrown by readPack, becomes null
     * so read can filter the pack out.
     */
    private static DbeWorkspacePackInfo readContainer(LocalPackContainerRef ref) {
        try {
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
     * Missing metadata falls back step by step. The id comes from the container's pack id, the
     * name prefers displayName, then name, then the id, and the version defaults to "1.0". For
     * example, a pack.json of {"name":"Foo"} in container "p1" gives id "p1", name "Foo" and
     * version "1.0".
     */
    private static DbeWorkspacePackInfo readPack(
            LocalPackContainerRef ref,
            Path contentRoot,
            Path draftsRoot,
            Path operationsRoot
    ) {
        JsonObject meta = readMeta(contentRoot.resolve("pack.json"));
        String id = text(meta, "id", ref.getPackId());
        String name = text(meta, "displayName", text(meta, "name", id));
        String version = text(meta, "version", "1.0");
        List<String> modules = moduleNames(contentRoot.resolve("files"));
        List<DbeWorkspaceSectionInfo> boards = boards(contentRoot, draftsRoot, operationsRoot, meta, modules);
        // These totals count every nested file and directory under each root, not just the
        // top-level entries.
        int draftCount = countChildren(draftsRoot);
        int operationCount = countChildren(operationsRoot);
        return new DbeWorkspacePackInfo(
                id,
                name,
                version,
                ref.getContainer(),
                modules,
                boards,
                draftCount,
                operationCount
        );
    }

    /**
     * Returns an empty object when the file is missing, cannot be parsed, or holds something other
     * than a JSON object. Callers can therefore call has() and get() without checking for null.
     */
    private static JsonObject readMeta(Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try (var reader = Files.newBufferedReader(path)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            return object == null ? new JsonObject() : object;
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * A primitive value is returned in its string form, so numbers and booleans also work. An
     * object value yields its "text" member, so {"displayName":{"text":"Guard"}} gives "Guard".
     * Arrays and other shapes throw inside the try and return the fallback.
     */
    private static String text(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            if (object.get(key).isJsonPrimitive()) {
                return object.get(key).getAsString();
            }
            var nested = object.getAsJsonObject(key);
            return nested.has("text") ? nested.get("text").getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Lists only the immediate subdirectory names of files, sorted ignoring case. These names
     * become extra board ids in boards.
     */
    private static List<String> moduleNames(Path filesDir) {
        if (!Files.isDirectory(filesDir)) {
            return List.of();
        }
        try (var paths = Files.list(filesDir)) {
            return paths
                    .filter(Files::isDirectory)
                    .map(path -> path.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Board order follows the LinkedHashMap. Defaults keep their fixed positions even when
     * pack.json overrides them, while new ids from pack.json and then from modules are appended.
     * For example, boards {"npc":{"enabled":false},"custom":{}} plus a module "mobs" gives npc
     * disabled in first place, the other defaults, then custom, then mobs.
     */
    private static List<DbeWorkspaceSectionInfo> boards(
            Path contentRoot,
            Path draftsRoot,
            Path operationsRoot,
            JsonObject meta,
            List<String> modules
    ) {
        Map<String, BoardMeta> boardMeta = defaultBoards();
        if (meta.has("boards") && meta.get("boards").isJsonObject()) {
            var boards = meta.getAsJsonObject("boards");
            for (String id : boards.keySet()) {
                // A board value that is not an object is treated as empty, so it keeps the
                // fallback label and enabled flag.
                var board = boards.get(id).isJsonObject() ? boards.getAsJsonObject(id) : new JsonObject();
                // Ids that are not defaults get a displayName(id) label and are enabled unless
                // pack.json says otherwise.
                BoardMeta fallback = boardMeta.getOrDefault(id, new BoardMeta(displayName(id), true));
                String displayName = text(board, "displayName", fallback.displayName());
                // A stored label equal to either of these two literals is replaced by the
                // localized board name, so it follows the current UI language.
                if (id.equals("animation_blueprint")
                        && (displayName.equals("动画蓝图") || displayName.equals("Animation Blueprint"))) {
                    displayName = DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint");
                }
                boolean enabled = booleanValue(board, "enabled", fallback.enabled());
                boardMeta.put(id, new BoardMeta(displayName, enabled));
            }
        }
        for (String module : modules) {
            // putIfAbsent leaves any default or pack.json entry untouched. Modules only add boards
            // that are not yet present.
            boardMeta.putIfAbsent(module, new BoardMeta(displayName(module), true));
        }
        return boardMeta.entrySet().stream()
                .map(entry -> board(contentRoot, draftsRoot, operationsRoot, entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Nine boards, all enabled, with localized labels. Insertion order here is the display order
     * for the defaults.
     */
    private static Map<String, BoardMeta> defaultBoards() {
        Map<String, BoardMeta> boards = new LinkedHashMap<>();
        boards.put("npc", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.npc"), true));
        boards.put("state_tree", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.state_tree"), true));
        boards.put("animation_blueprint", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint"), true));
        boards.put("resources", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.resources"), true));
        boards.put("actions", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.actions"), true));
        boards.put("notifications", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.notifications"), true));
        boards.put("tags", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.tags"), true));
        boards.put("input_mapping", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.input_mapping"), true));
        boards.put("others", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.others"), true));
        return boards;
    }

    /**
     * The three counts use files/<id>, drafts/<id> and operations/<id> under their respective
     * roots. Assets are built only from the files side.
     */
    private static DbeWorkspaceSectionInfo board(
            Path contentRoot,
            Path draftsRoot,
            Path operationsRoot,
            String id,
            BoardMeta meta
    ) {
        return new DbeWorkspaceSectionInfo(
                id,
                meta.displayName(),
                meta.enabled(),
                countChildren(contentRoot.resolve("files").resolve(id)),
                countChildren(draftsRoot.resolve(id)),
                countChildren(operationsRoot.resolve(id)),
                assets(id, contentRoot.resolve("files").resolve(id))
        );
    }

    /**
     * Each board picks its own asset layout. For animation_blueprint, every immediate subdirectory
     * is one leaf whose asset id comes from graphId. All other boards not listed use assetPaths
     * through hierarchy, with NPC leaves for "npc" and OTHER leaves elsewhere.
     */
    private static List<DbeWorkspaceTreeItem> assets(String boardId, Path root) {
        return switch (boardId) {
            case "state_tree" -> stateTreeAssets(root);
            case "animation_blueprint" -> hierarchy(
                    immediateDirectoryNames(root),
                    DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT,
                    path -> graphId(root.resolve(path))
            );
            case "actions" -> actionAssets(root);
            case "resources" -> resourceAssets(root);
            default -> hierarchy(assetPaths(root), leafKind(boardId), DbeWorkspacePackLoader::assetId);
        };
    }

    /**
     * Each directory holding a tree.scxml becomes a STATE_TREE leaf. The first path segment is the
     * package, and the package's state_tree_pack.json supplies the package and tree labels.
     */
    private static List<DbeWorkspaceTreeItem> stateTreeAssets(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        MutableTreeNode rootNode = new MutableTreeNode("", "");
        for (String path : markerAssetPaths(root, "tree.scxml")) {
            String[] parts = path.split("/");
            // A marker directly inside a package directory gives a single segment and has no tree
            // part, so it is skipped.
            if (parts.length < 2) {
                continue;
            }
            String packageId = parts[0];
            String localTreeId = String.join("/", Arrays.copyOfRange(parts, 1, parts.length));
            JsonObject manifest = readMeta(root.resolve(packageId).resolve("state_tree_pack.json"));
            String packageDisplayName = text(manifest, "displayName", packageId).trim();
            String packageLabel = packageDisplayName.isBlank() ? packageId : packageDisplayName;
            String manifestTreeDisplayName = treeDisplayName(manifest, localTreeId, parts[parts.length - 1]).trim();
            String treeLabel = manifestTreeDisplayName.isBlank() ? parts[parts.length - 1] : manifestTreeDisplayName;
            // The package label is fixed by the first tree seen in that package, because
            // computeIfAbsent only uses it when creating the node.
            MutableTreeNode packageNode = rootNode.children.computeIfAbsent(
                    packageId,
                    key -> new MutableTreeNode(key, packageLabel)
            );
            // Package nodes are forced to FOLDER with the package id as their asset id every time
            // a tree under them is processed.
            packageNode.assetId = packageId;
            packageNode.kind = DbeWorkspaceTreeItemKind.FOLDER;
            MutableTreeNode node = packageNode;
            String[] localParts = Arrays.copyOfRange(parts, 1, parts.length);
            for (int index = 0; index < localParts.length; index++) {
                String segment = localParts[index];
                boolean leaf = index == localParts.length - 1;
                // Intermediate segments keep the default FOLDER kind and an empty assetId unless
                // another tree ends at them.
                node = node.children.computeIfAbsent(segment, key -> new MutableTreeNode(key, key));
                if (leaf) {
                    node.label = treeLabel;
                    node.kind = DbeWorkspaceTreeItemKind.STATE_TREE;
                    // For example, root/villagers/guards/tree.scxml gives the asset id
                    // "dbe_npc:state_trees/villagers/guards", with its label taken from the trees
                    // entry whose id is "guards".
                    node.assetId = "dbe_npc:state_trees/" + path;
                }
            }
        }
        return rootNode.children.values().stream()
                .sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER))
                .map(MutableTreeNode::freeze)
                .toList();
    }

    /**
     * Matches on the tree's path below the package, which may contain slashes. If there is no
     * trees array, no matching id, or a blank displayName, the last path segment is used.
     */
    private static String treeDisplayName(JsonObject manifest, String localTreeId, String fallback) {
        if (!manifest.has("trees") || !manifest.get("trees").isJsonArray()) {
            return fallback;
        }
        for (var element : manifest.getAsJsonArray("trees")) {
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
     * Expects namespace/category/asset/.../file. Files are grouped per asset directory first, and
     * the grouped, sorted data is then turned into a tree.
     */
    private static List<DbeWorkspaceTreeItem> resourceAssets(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        Map<String, ResourceGroup> groups = new LinkedHashMap<>();
        try (var paths = Files.walk(root)) {
            paths
                    .filter(Files::isRegularFile)
                    .map(root::relativize)
                    .forEach(relative -> {
                        String normalized = relative.toString().replace('\\', '/');
                        String[] parts = normalized.split("/");
                        // Files need at least four segments, so a file placed directly in an asset
                        // folder still counts but shallower files are ignored.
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
                        // A model file is model.json, default.json or <asset>.json, ignoring case,
                        // at any depth under the asset. Every *.animation.json file is an
                        // animation.
                        boolean modelFile = lower.equals("model.json")
                                || lower.equals("default.json")
                                || lower.equals(assetName.toLowerCase(Locale.ROOT) + ".json");
                        boolean animationFile = lower.endsWith(".animation.json");
                        if (!modelFile && !animationFile) {
                            return;
                        }
                        String key = namespace + "/" + category + "/" + assetName;
                        // The key joins the first three segments, so all files below one asset
                        // directory merge into a single group.
                        ResourceGroup group = groups.computeIfAbsent(key, ignored -> new ResourceGroup(namespace, category, assetName));
                        if (modelFile) {
                            group.model = true;
                        } else {
                            group.animations.add(normalized);
                        }
                    });
        } catch (Exception ignored) {
            return List.of();
        }

        MutableTreeNode rootNode = new MutableTreeNode("", "");
        String modelSuffix = DbeUiI18n.text("screen.dbe_npc.workspace.asset.model");
        String animationSuffix = DbeUiI18n.text("screen.dbe_npc.workspace.asset.animation");
        groups.values().stream()
                .sorted(Comparator.comparing((ResourceGroup group) -> group.namespace, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(group -> group.category, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(group -> group.assetName, String.CASE_INSENSITIVE_ORDER))
                .forEach(group -> {
                    MutableTreeNode namespace = rootNode.children.computeIfAbsent(group.namespace, key -> new MutableTreeNode(key, key));
                    MutableTreeNode category = namespace.children.computeIfAbsent(group.category, key -> new MutableTreeNode(key, key));
                    // The label is set only when the node is created, and marks models with the
                    // localized model suffix.
                    MutableTreeNode asset = category.children.computeIfAbsent(
                            group.assetName,
                            key -> new MutableTreeNode(key, group.model ? group.assetName + " (" + modelSuffix + ")" : key)
                    );
                    // For namespace "mymod", category "entity" and asset "wolf", this gives
                    // "[entity]mymod:wolf". An animation under that asset gets an id such as
                    // "[entity]mymod:wolf::walk.animation.json".
                    String modelIndex = "[" + group.category + "]" + group.namespace + ":" + group.assetName;
                    // An asset with only animations stays a FOLDER with an empty assetId.
                    if (group.model) {
                        asset.kind = DbeWorkspaceTreeItemKind.MODEL;
                        asset.assetId = modelIndex;
                    }
                    for (String relativeFile : group.animations.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
                        String fileName = relativeFile.substring(relativeFile.lastIndexOf('/') + 1);
                        String stem = fileName.substring(0, fileName.length() - ".animation.json".length());
                        MutableTreeNode animationParent = asset;
                        String[] fileParts = relativeFile.split("/");
                        // Directories between the asset folder and the animation file become
                        // folder nodes. For example, mymod/entity/wolf/anim/walk.animation.json
                        // adds folder "anim" holding "walk (<suffix>)".
                        for (int index = 3; index < fileParts.length - 1; index++) {
                            String directory = fileParts[index];
                            animationParent = animationParent.children.computeIfAbsent(directory, key -> new MutableTreeNode(key, key));
                        }
                        // The child key is "animation:" plus the full relative path, which keeps
                        // it apart from folder segment keys in the same children map.
                        MutableTreeNode animation = new MutableTreeNode("animation:" + relativeFile, stem + " (" + animationSuffix + ")");
                        animation.kind = DbeWorkspaceTreeItemKind.RESOURCE_ANIMATION;
                        animation.assetId = modelIndex + "::" + fileName;
                        animationParent.children.put(animation.id, animation);
                    }
                });
        return rootNode.children.values().stream()
                .sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER))
                .map(MutableTreeNode::freeze)
                .toList();
    }

    /**
     * Collapses each file to the relative path of its parent directory. A file at the top level
     * becomes its name without the extension. For example, "mymod/npc/guard/data.json" gives
     * "mymod/npc/guard" and "readme.txt" gives "readme". .gitkeep files are ignored and duplicates
     * are removed, so one asset directory yields one path.
     */
    private static List<String> assetPaths(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (var paths = Files.walk(root)) {
            return paths
                    .filter(Files::isRegularFile)
                    .map(root::relativize)
                    .map(Path::toString)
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
     * Returns the relative directory of each marker file, sorted ignoring case. A marker sitting
     * directly in root relativizes to a blank path and is dropped.
     */
    private static List<String> markerAssetPaths(Path root, String markerFileName) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (var paths = Files.walk(root)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equals(markerFileName))
                    .map(Path::getParent)
                    .map(root::relativize)
                    .map(Path::toString)
                    .map(path -> path.replace('\\', '/'))
                    .filter(path -> !path.isBlank())
                    .distinct()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private static List<String> immediateDirectoryNames(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (var paths = Files.list(root)) {
            return paths
                    .filter(Files::isDirectory)
                    .map(path -> path.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Action ids are the relative directories that contain an action.json file. Categories come
     * from action_categories.json in file order, and each action goes only to the first category
     * that lists it. Ids not found on disk, and repeats, are skipped. Categories that lack an id
     * or a displayName are skipped, while empty categories are kept. Any actions left over are
     * collected into a sorted "uncategorized" group at the end.
     */
    private static List<DbeWorkspaceTreeItem> actionAssets(Path root) {
        List<String> actionIds = markerAssetPaths(root, "action.json");
        Set<String> remaining = new LinkedHashSet<>(actionIds);
        List<DbeWorkspaceTreeItem> groups = new ArrayList<>();

        JsonObject document = readMeta(root.resolve("action_categories.json"));
        if (document.has("categories") && document.get("categories").isJsonArray()) {
            for (var element : document.getAsJsonArray("categories")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject category = element.getAsJsonObject();
                String categoryId = text(category, "id", "").trim();
                String label = text(category, "displayName", "").trim();
                if (categoryId.isBlank() || label.isBlank()) {
                    continue;
                }
                List<DbeWorkspaceTreeItem> actions = new ArrayList<>();
                if (category.has("actions") && category.get("actions").isJsonArray()) {
                    for (var action : category.getAsJsonArray("actions")) {
                        if (!action.isJsonPrimitive() || !action.getAsJsonPrimitive().isString()) {
                            continue;
                        }
                        String actionId = action.getAsString();
                        // remove returns true only for an existing action that has not yet been
                        // placed, which gives each action a single category.
                        if (remaining.remove(actionId)) {
                            actions.add(new DbeWorkspaceTreeItem(
                                    "action:" + actionId,
                                    actionId,
                                    List.of(),
                                    DbeWorkspaceTreeItemKind.ACTION,
                                    actionId
                            ));
                        }
                    }
                }
                groups.add(new DbeWorkspaceTreeItem(
                        "category:" + categoryId,
                        label,
                        List.copyOf(actions),
                        DbeWorkspaceTreeItemKind.ACTION_CATEGORY,
                        categoryId
                ));
            }
        }

        if (!remaining.isEmpty()) {
            List<DbeWorkspaceTreeItem> actions = remaining.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .map(actionId -> new DbeWorkspaceTreeItem(
                            "action:" + actionId,
                            actionId,
                            List.of(),
                            DbeWorkspaceTreeItemKind.ACTION,
                            actionId
                    ))
                    .toList();
            groups.add(new DbeWorkspaceTreeItem(
                    "category:uncategorized",
                    DbeUiI18n.text("screen.dbe_npc.animation_editor.action.category.uncategorized"),
                    actions,
                    DbeWorkspaceTreeItemKind.ACTION_CATEGORY,
                    "uncategorized"
            ));
        }
        return List.copyOf(groups);
    }

    /**
     * Uses OTHER leaves and the path itself as the asset id.
     */
    private static List<DbeWorkspaceTreeItem> hierarchy(List<String> paths) {
        return hierarchy(paths, DbeWorkspaceTreeItemKind.OTHER, path -> path);
    }

    private static DbeWorkspaceTreeItemKind leafKind(String boardId) {
        return boardId.equals("npc") ? DbeWorkspaceTreeItemKind.NPC : DbeWorkspaceTreeItemKind.OTHER;
    }

    /**
     * Turns namespace/category/rest into "[category]namespace:rest". For example,
     * "mymod/npc/guard/extra" gives "[npc]mymod:guard/extra". Paths with fewer than three segments
     * are returned unchanged.
     */
    private static String assetId(String path) {
        String[] parts = path.split("/");
        return parts.length >= 3
                ? "[" + parts[1] + "]" + parts[0] + ":" + String.join("/", Arrays.copyOfRange(parts, 2, parts.length))
                : path;
    }

    /**
     * Walks each path segment by segment, skipping blank segments, and marks the final node with
     * leafKind and the mapped asset id. A path that is a prefix of another produces a node that
     * both has a leaf kind and has children.
     */
    private static List<DbeWorkspaceTreeItem> hierarchy(
            List<String> paths,
            DbeWorkspaceTreeItemKind leafKind,
            Function<String, String> assetId
    ) {
        MutableTreeNode root = new MutableTreeNode("", "");
        for (String path : paths) {
            MutableTreeNode node = root;
            for (String segment : path.split("/")) {
                if (!segment.isBlank()) {
                    node = node.children.computeIfAbsent(segment, key -> new MutableTreeNode(key, key));
                }
            }
            node.kind = leafKind;
            node.assetId = assetId.apply(path);
        }
        return root.children.values().stream()
                .sorted(Comparator.comparing(child -> child.label, String.CASE_INSENSITIVE_ORDER))
                .map(MutableTreeNode::freeze)
                .toList();
    }

    /**
     * Uses manifest.json "graph_id" when it is present and not blank. Otherwise it uses
     * "dbe_npc:animation_graphs/<directory name>".
     */
    private static String graphId(Path directory) {
        JsonObject manifest = readMeta(directory.resolve("manifest.json"));
        String fallback = "dbe_npc:animation_graphs/" + directory.getFileName();
        String value = text(manifest, "graph_id", fallback).trim();
        return value.isBlank() ? fallback : value;
    }

    /**
     * A string value goes through Gson's boolean parsing, so any text other than "true" (ignoring
     * case) gives false. Arrays and objects throw and return the fallback.
     */
    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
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
     * Only four ids are localized here, and any other id is shown as-is. This is used only for
     * board ids that have no default entry.
     */
    private static String displayName(String id) {
        return switch (id) {
            case "npc" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.npc");
            case "state_tree" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.state_tree");
            case "animation_blueprint" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint");
            case "resources" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.resources");
            default -> id;
        };
    }

    /**
     * Counts every file and directory at any depth below root, excluding root itself and .gitkeep.
     * For example, files/npc/guard/data.json counts as 2 for the npc board. A missing directory or
     * a walk error gives 0.
     */
    private static int countChildren(Path root) {
        if (!Files.isDirectory(root)) {
            return 0;
        }
        try (var paths = Files.walk(root)) {
            return (int) paths
                    .filter(path -> !path.equals(root))
                    .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).equals(".gitkeep"))
                    .count();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private record BoardMeta(String displayName, boolean enabled) {
    }

    /**
     * model becomes true once any model file is seen for the asset. animations holds full relative
     * paths without duplicates.
     */
    private static final class ResourceGroup {
        private final String namespace;
        private final String category;
        private final String assetName;
        private boolean model;
        private final Set<String> animations = new LinkedHashSet<>();

        private ResourceGroup(String namespace, String category, String assetName) {
            this.namespace = namespace;
            this.category = category;
            this.assetName = assetName;
        }
    }

    /**
     * Builder node whose children are keyed by path segment, or by the animation key, for
     * de-duplication. Nodes default to FOLDER with an empty assetId, and label is mutable so state
     * tree leaves can be relabelled.
     */
    private static final class MutableTreeNode {
        private final String id;
        private String label;
        private final Map<String, MutableTreeNode> children = new LinkedHashMap<>();
        private DbeWorkspaceTreeItemKind kind = DbeWorkspaceTreeItemKind.FOLDER;
        private String assetId = "";

        private MutableTreeNode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Recursively copies the node into immutable items, sorting children by label ignoring
         * case. Output order therefore does not depend on insertion order, except between equal
         * labels.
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
