/*
 * Resolves the animation editor's UI text from Minecraft translation keys under one shared prefix,
 * and falls back to built-in Chinese strings when the language file has no entry. Callers pass a
 * key relative to the prefix. text asks Component.translatable for the full key, and when the
 * resolved string is just the key itself it uses the exact fallback table or a title-cased form of
 * the key's last segment, then fills in the arguments. component returns the translatable
 * Component unresolved, with no fallback. The on/off, yes/no, disabled and track-name helpers all
 * build on text, and the object holds only immutable tables.
 */
package cn.velvatec.ui.animation_editor
import net.minecraft.network.chat.Component
import java.util.Locale

object AnimationEditorI18n {
    /**
     * Every key given to component, text and the helpers is joined to this prefix with a dot, so
     * "status.ready" is looked up as "screen.dbe_npc.animation_editor.status.ready".
     */
    private const val PREFIX = "screen.dbe_npc.animation_editor"

    /**
     * Consulted only by fallback, after a language-file lookup has missed; keys are relative to
     * PREFIX, and formatFallback fills the %s placeholders in argument order, e.g. "status.footer"
     * with ("已修改", 1.5, "就绪") gives "已修改 | 1.5秒 | 就绪".
     */
    private val fallbackExact = mapOf(
        "title" to "动画编辑器",
        "title.short" to "动画编辑",
        "command.save" to "保存",
        "command.save_dirty" to "保存 *",
        "field.custom_fields" to "自定义字段",
        "command.more" to "重置布局",
        "command.reset_layout" to "恢复默认布局",
        "navigator.actions" to "动作",
        "action.create" to "新建",
        "action.create.tooltip" to "将当前动画和通知保存为动作",
        "action.open" to "打开",
        "action.copy" to "复制",
        "action.delete" to "删除",
        "action.empty" to "暂无动作",
        "action.status.category_failed" to "动作分类读取失败",
        "action.category.create" to "新建组",
        "action.category.create.tooltip" to "创建仅用于整理列表的本地分组",
        "action.category.rename" to "重命名组",
        "action.category.delete" to "删除组",
        "action.category.uncategorized" to "未分类",
        "action.category.move_to" to "移入分组",
        "action.category.unassign" to "移出分组",
        "action.category.created" to "已创建分组：%s",
        "action.category.renamed" to "已重命名分组：%s",
        "action.category.deleted" to "已删除分组：%s",
        "action.category.moved" to "已更新分组：%s",
        "action.category.move_conflict.title" to "动作名称冲突",
        "action.category.move_conflict.message" to "%s 移入 %s 时发现目标已存在，请选择处理方式。",
        "action.category.move_conflict.rename_moved" to "重命名移动项",
        "action.category.move_conflict.rename_existing" to "重命名已存在项",
        "action.category.move_conflict.skip" to "不执行",
        "route.default_start" to "默认起点",
        "action.status.created" to "动作已创建",
        "action.status.created_named" to "已创建新动作：%s",
        "action.status.missing_animations_removed" to "已移除缺失的动画：%s",
        "action.status.opened" to "已打开动作：%s",
        "action.status.saved" to "动作已保存：%s",
        "action.status.copied" to "动作已复制",
        "action.status.deleted" to "动作已删除",
        "action.status.select_first" to "请先选择动作",
        "action.status.missing" to "动作文件不存在",
        "action.status.model_mismatch" to "动作绑定的模型与当前模型不一致",
        "action.status.animation_missing" to "找不到动作绑定的动画：%s",
        "action.status.failed" to "动作操作失败",
        "action.status.segment_selected" to "已选中动作动画片段",
        "action.status.blend_updated" to "动作混合时间已更新",
        "action.status.root_motion_updated" to "动作根运动设置已更新",
        "action.segment_list" to "动画片段",
        "action.segment_empty" to "暂无动画片段",
        "action.blend" to "混合",
        "action.enter_time" to "进入时间（秒）",
        "action.exit_time" to "退出时间（秒）",
        "curve.interpolation.linear" to "线性",
        "curve.interpolation.smooth" to "平滑",
        "curve.interpolation.step" to "阶梯",
        "curve.interpolation.control" to "插值方式：%s",
        "curve.interpolation.tooltip" to "切换动作混合曲线的插值方式",
        "status.curve_interpolation" to "曲线插值已切换为：%s",
        "curve.scope.descendants" to "含子级",
        "curve.scope.self_only" to "仅本身",
        "curve.scope.descendants_short" to "子级",
        "curve.scope.self_only_short" to "本身",
        "curve.scope.tooltip" to "选择这条曲线影响当前骨骼，还是同时影响子骨骼",
        "curve.copy_to_bone" to "复制曲线到骨骼",
        "curve.copy_to_bone.disabled" to "请选择可以复制的动作曲线",
        "status.curve_scope" to "曲线影响范围：%s",
        "status.curve_copy_choose_bone" to "正在复制 %s，请点击目标骨骼",
        "status.curve_copied_to_bone" to "曲线已复制到骨骼：%s",
        "status.curve_copy_target_exists" to "目标骨骼已经有曲线：%s",
        "status.curve_copy_same_bone" to "不能复制到原骨骼",
        "status.curve_copy_cancelled" to "已取消曲线复制",
        "status.curve_copy_failed" to "曲线复制失败",
        "action.root_motion" to "根运动",
        "action.root_motion_enabled" to "启用：%s",
        "action.root_motion_weight" to "根运动比例",
        "curve.root_motion_weight" to "根运动权重",
        "curve.head_look_animation_weight" to "头部动画占比",
        "curve.camera_weight" to "摄像机权重",
        "action.root_yaw_scale" to "RootYaw 比例",
        "action.vanilla_movement_retention" to "原版移动保留率",
        "action.root_bone" to "根骨骼",
        "action.tag_rules" to "标签规则",
        "action.tag_rules.tooltip" to "编辑当前动作的标签判定与执行规则",
        "action.tag_rules.expand" to "标签规则：展开",
        "action.tag_rules.collapse" to "标签规则：收起",
        "action.tag.identity" to "动作分类标签",
        "action.tag.activation_all" to "启动时角色必须具有",
        "action.tag.activation_any" to "启动时角色至少具有一个",
        "action.tag.activation_none" to "启动时角色禁止具有",
        "action.tag.granted" to "执行时给角色添加",
        "action.tag.blocked" to "阻拦这些动作",
        "action.tag.cancelled" to "打断这些动作",
        "action.tag.interrupters" to "允许这些动作打断",
        "action.tag.interruptible" to "允许被打断：%s",
        "action.tag.section_rules" to "Section 标签规则",
        "action.tag.section_name" to "Section 名称",
        "action.tag.section_all" to "进入时角色必须具有",
        "action.tag.section_any" to "进入时角色至少具有一个",
        "action.tag.section_none" to "进入时角色禁止具有",
        "action.status.tag_rules_updated" to "标签规则已更新",
        "value.yes" to "是",
        "value.no" to "否",
        "inspector.action" to "动作详情",
        "common.on" to "开",
        "common.off" to "关",
        "common.yes" to "是",
        "common.no" to "否",
        "status.clean" to "未修改",
        "status.dirty" to "已修改",
        "status.ready" to "就绪",
        "status.footer" to "%s | %s秒 | %s",
        "timeline_root.notifies" to "通知",
        "timeline_root.curves" to "曲线",
        "timeline_root.additive_layer_tracks" to "叠加层轨道",
        "timeline_root.attributes" to "属性",
        "timeline.track" to "轨道 %s",
        "viewport.toolbar.view.tooltip" to "视图: %s",
        "viewport.toolbar.camera.tooltip" to "相机: %s",
        "viewport.toolbar.projection.tooltip" to "投影: %s",
        "right_tab.details" to "详情",
        "right_tab.preview" to "预览",
        "inspector.node_title" to "节点：%s",
        "field.node_type" to "节点类型",
        "field.time" to "时间",
        "field.time_range" to "起点-终点(时长)",
        "summary.time_seconds" to "%s秒",
        "summary.duration_seconds" to "%s秒",
        "summary.time_frame" to "%s秒 / 第%s帧",
        "summary.duration_frame" to "%s秒 / %s帧",
        "summary.time_range" to "%s - %s（%s）",
        "node_type.notify" to "通知",
        "node_type.notify_state" to "持续通知",
        "show_flag.bounds" to "边界",
        "preview_projection.perspective" to "透视",
        "preview_projection.short.perspective" to "透视",
        "preview_projection.front" to "前",
        "preview_projection.back" to "后",
        "preview_projection.left" to "左",
        "preview_projection.right" to "右",
        "preview_projection.top" to "上",
        "preview_projection.bottom" to "下",
        "preview_projection.short.front" to "前",
        "preview_projection.short.back" to "后",
        "preview_projection.short.left" to "左",
        "preview_projection.short.right" to "右",
        "preview_projection.short.top" to "上",
        "preview_projection.short.bottom" to "下",
    )

    private val fallbackTokens = mapOf(
        "animation" to "动画",
        "editor" to "编辑器",
        "timeline" to "时间轴",
        "root" to "根",
        "notifies" to "通知",
        "notify" to "通知",
        "curves" to "曲线",
        "curve" to "曲线",
        "track" to "轨道",
        "tracks" to "轨道",
        "attributes" to "属性",
        "additive" to "叠加",
        "layer" to "层",
        "status" to "状态",
        "clean" to "未修改",
        "dirty" to "已修改",
        "view" to "视图",
        "camera" to "相机",
        "projection" to "投影",
        "perspective" to "透视",
        "bounds" to "边界",
        "save" to "保存",
        "more" to "重置布局",
        "tooltip" to "提示",
        "button" to "按钮",
        "field" to "字段",
        "name" to "名称",
        "type" to "类型",
        "category" to "分类",
        "preview" to "预览",
        "settings" to "设置",
        "navigator" to "导航",
        "inspector" to "检查器",
        "menu" to "菜单",
        "command" to "命令",
        "transport" to "播放控制",
        "jump" to "跳转",
        "start" to "起点",
        "end" to "终点",
        "step" to "步进",
        "forward" to "前进",
        "back" to "后退",
    )

    /**
     * Returns an unresolved translatable Component, so the built-in fallback tables are not
     * applied here; a missing entry renders as the full key wherever the component is shown.
     */
    fun component(key: String, vararg args: Any?): Component {
        return Component.translatable("$PREFIX.$key", *args)
    }

    fun text(key: String, vararg args: Any?): String {
        val fullKey = "$PREFIX.$key"
        // Resolving through .string formats the arguments against the current language; Minecraft
        // returns the key itself when no entry exists, which is what the next comparison detects.
        val translated = Component.translatable(fullKey, *args).string
        // A language entry whose text equals its own full key cannot be told apart from a missing
        // one, so it also takes the fallback path.
        if (translated != fullKey) return translated
        return formatFallback(fallback(key), args)
    }

    /**
     * "menu.disabled" has no exact fallback entry, so without a language entry its text comes from
     * the last-segment rule in fallback.
     */
    fun disabled(label: String): String = text("menu.disabled", label)

    /**
     * "common.on", "common.off", "common.yes" and "common.no" all have exact fallbacks, so onOff
     * and yesNo return 开/关 or 是/否 even without a language file.
     */
    fun onOff(value: Boolean): String = text(if (value) "common.on" else "common.off")

    fun yesNo(value: Boolean): String = text(if (value) "common.yes" else "common.no")

    fun displayTrackName(name: String, index: Int): String {
        // Matches only whole names such as "Track 3" or "track   12" after trimming, in any letter
        // case, and captures the digits as group 1.
        val defaultPattern = Regex("""Track\s+(\d+)""", RegexOption.IGNORE_CASE)
        val result = defaultPattern.matchEntire(name.trim())
        // toIntOrNull yields null for digit runs too large for Int, e.g. "Track 99999999999", so
        // such names fall through and are returned unchanged.
        val defaultIndex = result?.groupValues?.getOrNull(1)?.toIntOrNull()
        return when {
            // Names of this form are re-rendered in the current language: " TRACK 07 " becomes
            // text("timeline.track", 7), i.e. "轨道 7" from the fallback, and the leading zero is
            // lost.
            defaultIndex != null -> text("timeline.track", defaultIndex)
            // A blank name cannot match the pattern because the pattern needs digits, so this
            // branch numbers it by the caller's index instead; any other name is kept verbatim.
            name.isBlank() -> text("timeline.track", index)
            else -> name
        }
    }

    // If the pattern cannot be formatted, substitute each "%s" in order by hand.
    private fun formatFallback(value: String, args: Array<out Any?>): String {
        // With no arguments the pattern is returned untouched, so a literal '%' in fallback text
        // never reaches String.format.
        if (args.isEmpty()) return value
        // Locale.ROOT makes locale-sensitive conversions independent of the JVM default locale.
        // String.format ignores surplus arguments, and in the hand-made path surplus arguments
        // find no "%s" and change nothing. A null argument becomes an empty string there rather
        // than "null".
        return runCatching { String.format(Locale.ROOT, value, *args) }
            .getOrElse { args.fold(value) { acc, arg -> acc.replaceFirst("%s", arg?.toString() ?: "") } }
    }

    // Unknown keys fall back to their last segment, split on '_' and capitalised word by word.
    private fun fallback(key: String): String {
        // An exact entry wins over the generated text, e.g. "title" gives "动画编辑器".
        fallbackExact[key]?.let { return it }
        // Example: "menu.disabled" becomes "Disabled" and "foo.jump_to_end" becomes "Jump To End";
        // a key without '.' is used whole.
        return key
            .substringAfterLast('.')
            .split('_')
            .joinToString(" ") { token ->
                if (token.isEmpty()) {
                    // Empty tokens from leading, trailing or doubled underscores are kept, so
                    // "a__b" yields "A  B" with two spaces.
                    token
                } else {
                    // Only a lowercase first character is title-cased, and Locale.ROOT keeps the
                    // result independent of the default locale; digits and letters that are
                    // already uppercase pass through unchanged.
                    token.replaceFirstChar { char ->
                        if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
                    }
                }
            }
    }
}

/**
 * Editor text for a key relative to the animation editor's prefix, with the language file's entry
 * or the fallback text, filled with the arguments.
 */
internal fun aeText(key: String, vararg args: Any?): String = AnimationEditorI18n.text(key, *args)
