/*
 * Reads attribute rows that other code stores under "dbe_attribute_profile" in an entity's
 * persistent data and draws them in two places: panels on the player's screen after the GUI
 * renders, and panels above nearby living entities after the world's entities render. rows builds
 * the row list, visibleRows filters it through AttributeHudConfig placements, and both drawing
 * paths use that filtered list. A key mapping opens AttributeHudSettingsScreen on client tick.
 * register only adds the key listener, so the three @SubscribeEvent handlers run only if this
 * object is also registered on the bus that fires their events.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.skill_editor.skillText
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import org.joml.Matrix4f

/** 属性栏：屏幕面板与实体头顶的属性显示。 */
object AttributeHud {
    /**
     * consumeClick reports presses only after register has added this mapping through
     * RegisterKeyMappingsEvent.
     */
    private val settingsKey = KeyMapping("key.dbe_npc.attribute_hud", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_H, "key.categories.dbe_npc")
    private const val BACKGROUND = -1072160728
    private const val TRACK = -13221043
    private const val FILL = -9188425
    private val mc get() = Minecraft.getInstance()
    fun register(bus: IEventBus) {
        bus.addListener { event: RegisterKeyMappingsEvent -> event.register(settingsKey) }
    }

    @SubscribeEvent fun tick(event: ClientTickEvent.Post) {
        // The loop drains every queued press; after the first setScreen, mc.screen is no longer
        // null, so one tick opens at most one screen.
        while (settingsKey.consumeClick()) if (mc.screen == null && mc.player != null) mc.setScreen(AttributeHudSettingsScreen())
    }

    internal fun rows(entity: LivingEntity): List<AttributeHudRow> {
        // Dead entities and entities with no profile give an empty list, which makes both callers
        // skip drawing.
        if (!entity.isAlive || !entity.persistentData.contains("dbe_attribute_profile")) return emptyList()
        val list = entity.persistentData.getCompound("dbe_attribute_profile").getList("display", Tag.TAG_COMPOUND.toInt())
        return list.map {
            val tag = it as CompoundTag
            // For health rows, the entity's live health and maxHealth replace the stored values.
            // Whether the row has a bar still depends only on whether the tag has "maximum".
            val health = tag.getString("id") == "minecraft:health"
            AttributeHudRow(
                tag.getString("name"),
                if (health) entity.health.toDouble() else tag.getDouble("current"),
                if (tag.contains("maximum")) if (health) entity.maxHealth.toDouble() else tag.getDouble("maximum") else null,
                tag.getString("id"),
                if (tag.contains("displayLocations")) tag.getList("displayLocations", Tag.TAG_STRING.toInt()).map(Tag::getAsString) else null,
            )
        }
    }

    private fun visible(): Boolean = mc.player != null && !mc.options.hideGui && mc.screen == null && AttributeHudConfig.enabled.get()
    internal fun visibleRows(entity: LivingEntity, overhead: Boolean = false): List<AttributeHudRow> {
        val rows = rows(entity)
        // getValue throws if an id has no entry, so placements must return an entry for every row
        // id.
        val locations = AttributeHudConfig.placements(rows)
        // The sort key is a Boolean, and false sorts before true. The sort is stable, so rows with
        // a maximum (bars) come first and each group keeps its stored order.
        return rows.filter { row -> locations.getValue(row.id).let { if (overhead) it.overhead else it.screen != AttributeHudPosition.HIDDEN } }
            .sortedBy { it.maximum == null }
    }

    @SubscribeEvent fun render(event: RenderGuiEvent.Post) {
        if (!visible()) return
        val player = mc.player ?: return
        val allRows = visibleRows(player)
        if (allRows.isEmpty()) return
        val locations = AttributeHudConfig.placements(allRows)
        // A null gameMode counts as "cannot hurt player" when choosing which positions stay
        // visible.
        val byPosition = allRows.groupBy { locations.getValue(it.id).screen }.filterKeys {
            it.visibleWithSurvivalBars(mc.gameMode?.canHurtPlayer() ?: false)
        }
        val rowCountByPosition = byPosition.mapValues { it.value.size }
        // Bounds are computed from the row count at each position, the scaled window size and the
        // GUI's left and right heights. getValue then expects every returned position to be a key
        // of byPosition.
        val positions = attributeHudPanelBounds(
            rowCountByPosition, mc.window.guiScaledWidth, mc.window.guiScaledHeight, mc.gui.leftHeight, mc.gui.rightHeight,
        )
        positions.forEach { (position, bounds) -> drawPanel(event.guiGraphics, byPosition.getValue(position), bounds) }
    }

    private fun drawPanel(g: GuiGraphics, rows: List<AttributeHudRow>, bounds: AttributeHudBounds) {
        val limit = bounds.visibleRows
        val visible = rows.take(limit)
        g.fill(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, BACKGROUND)
        visible.forEachIndexed { index, row ->
            val x = bounds.x + 6
            // Rows sit 22 units apart, starting 5 below the top, so index 2 is drawn at bounds.y +
            // 49.
            val y = bounds.y + 5 + index * 22
            val rowText = if (bounds.width <= 100) row.text.replace(" / ", "/") else row.text
            // 12 is 6 units of padding on each side. For width 100 the value, ellipsis included,
            // must fit in 88 units.
            val value = if (mc.font.width(rowText) > bounds.width - 12) {
                mc.font.plainSubstrByWidth(rowText, (bounds.width - 12 - mc.font.width("…")).coerceAtLeast(0)) + "…"
            } else rowText
            val rightWidth = mc.font.width(value)
            // 16 is the two side paddings plus a 4-unit gap between label and value. The label is
            // cut without an ellipsis.
            val labelWidth = (bounds.width - rightWidth - 16).coerceAtLeast(0)
            g.drawString(mc.font, mc.font.plainSubstrByWidth(row.name, labelWidth), x, y, -1511952)
            g.drawString(mc.font, value, bounds.x + bounds.width - 6 - rightWidth, y, -1)
            if (row.maximum != null) {
                g.fill(x, y + 12, bounds.x + bounds.width - 6, y + 15, TRACK)
                // The bar spans the padded width. For example, width 120 and fraction 0.5 give a
                // 54-unit fill.
                g.fill(x, y + 12, x + ((bounds.width - 12) * row.fraction).toInt(), y + 15, FILL)
            }
        }
        // The overflow line takes the next row slot. With 5 rows and a limit of 3, it reads +2 at
        // bounds.y + 71.
        if (rows.size > limit) g.drawString(mc.font, skillText("text.more_attributes", "+%s 项属性", rows.size - limit).string, bounds.x + 6, bounds.y + 5 + limit * 22, -5194556)
    }

    @SubscribeEvent fun overhead(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !visible()) return
        val level = mc.level ?: return
        val buffers = mc.renderBuffers().bufferSource()
        for (entity in level.entitiesForRendering()) if (entity is LivingEntity) event.drawOverhead(entity, buffers)
        // All entities share one buffer source, which is flushed once after the loop.
        buffers.endBatch()
    }

    private fun RenderLevelStageEvent.drawOverhead(entity: LivingEntity, buffers: MultiBufferSource) {
        // mc.player!! relies on visible() having already checked that the player is not null.
        if (entity == mc.player || entity.isInvisibleTo(mc.player!!) || entity.isSpectator) return
        // 只在镜头 24 格内显示头顶属性
        if (mc.gameRenderer.mainCamera.position.distanceToSqr(entity.position()) > 576.0) return
        val rows = visibleRows(entity, overhead = true)
        if (rows.isEmpty()) return
        // The pop sits in finally, so the pose stack stays balanced even if drawing throws.
        poseStack.pushPose()
        try {
            val position = entity.getPosition(partialTick.getGameTimeDeltaPartialTick(true)).subtract(camera.position)
            poseStack.translate(position.x, position.y, position.z)
            poseStack.translate(0.0, entity.bbHeight + 0.65, 0.0)
            poseStack.mulPose(mc.entityRenderDispatcher.cameraOrientation())
            val scale = 0.0125f
            // The negative y scale makes y grow downward as in GUI code. At 0.0125, the 182-unit
            // panel is about 2.275 blocks wide.
            poseStack.scale(scale, -scale, scale)
            val visible = rows.take(3)
            // For example, 5 rows give 3 * 22 + 8 + 12 = 86 units.
            val height = visible.size * 22 + 8 + if (rows.size > 3) 12 else 0
            // Shifting by half the width (91) centres the panel, and shifting by -height puts its
            // bottom at the anchor, so it grows upward.
            poseStack.translate(-91f, -height.toFloat(), 0f)
            val matrix = poseStack.last().pose()
            // Background, track and fill use different z values so the stacked quads sit at
            // distinct depths.
            drawOverheadFill(buffers, matrix, 0f, 0f, 182f, height.toFloat(), -0.020f, BACKGROUND)
            visible.forEachIndexed { index, row ->
                val y = 5f + index * 22
                val value = row.text
                val valueWidth = mc.font.width(value)
                val labelWidth = 160 - valueWidth
                drawOverheadText(matrix, buffers, mc.font.plainSubstrByWidth(row.name, labelWidth.coerceAtLeast(0)), 6f, y)
                drawOverheadText(matrix, buffers, value, 176f - valueWidth, y)
                if (row.maximum != null) {
                    drawOverheadFill(buffers, matrix, 6f, y + 12f, 176f, y + 15f, -0.010f, TRACK)
                    // The fill starts at 6 and spans up to 170 units, ending where the track ends
                    // (176) at full fraction.
                    drawOverheadFill(buffers, matrix, 6f, y + 12f, 6f + (170 * row.fraction).toFloat(), y + 15f, 0f, FILL)
                }
            }
            // 71 is 5 + 3 * 22, the fourth row slot.
            if (rows.size > 3) drawOverheadText(matrix, buffers, skillText("text.more_attributes", "+%s 项属性", rows.size - 3).string, 6f, 71f)
        } finally {
            poseStack.popPose()
        }
    }

    /**
     * Emits one four-vertex quad into the textBackground render type with the given colour and
     * light.
     */
    private fun drawOverheadFill(buffers: MultiBufferSource, matrix: Matrix4f, x0: Float, y0: Float, x1: Float, y1: Float, z: Float, color: Int) {
        buffers.getBuffer(RenderType.textBackground()).apply {
            addVertex(matrix, x0, y0, z).setColor(color).setLight(15728880)
            addVertex(matrix, x0, y1, z).setColor(color).setLight(15728880)
            addVertex(matrix, x1, y1, z).setColor(color).setLight(15728880)
            addVertex(matrix, x1, y0, z).setColor(color).setLight(15728880)
        }
    }

    private fun drawOverheadText(matrix: Matrix4f, buffers: MultiBufferSource, value: String, x: Float, y: Float) =
        mc.font.drawInBatch(value, x, y, -1, true, matrix, buffers, Font.DisplayMode.NORMAL, 0, 15728880)
}
