/*
 * Drives a dev-only UI scenario that routes an input gameplay tag to an existing action skill
 * through the animation editor's tag tab, then checks the result on disk and at runtime. A server
 * step snapshots the official action asset and adds a fresh input tag. Clicks then pick the skill,
 * undo, redo and save, and the asset is reread after each of these. A second server step resets
 * runtime state and fires the tag through the input router. The route is then removed, and
 * restore() puts back the snapshot and deletes the tag, either as the last step or from teardown
 * after a failure.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.input.ActionInputRouter
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Path

import net.minecraft.world.item.ItemStack

@LDLRegisterClient(
  name = "tag_skill_routes",
  group = "spark",
  registry = "ldlib2:ui_scenario",
  environment = RegistrationEnvironment.DEV_ONLY,
)
class TagSkillRouteScenario : UIScenario {
  override fun configure(options: ScenarioOptions) {
    // The server steps use a fixture player and level, and the whole run is capped at two minutes.
    options.requiresWorld(true).scenarioTimeoutMs(120_000L)
  }

  override fun define(s: ScenarioBuilder) {
    val tag = "Input.RouteReview"
    val action = "unarmed/combo"
    val actions = ActionAssetStorage("default")
    // Holds the official asset from before any edit; it stays null until the prepare step reads
    // it, and restore() then writes nothing back.
    var original: ActionAsset? = null
    // Set by restore(), so the teardown hook skips a second restore after a run that passed.
    var restored = false
    // Shared between a press step and its release step, so both land on the same point.
    var x = 0f
    var y = 0f

    // Builds a new shell on every call, so the reopen step starts from a new screen instead of the
    // first one.
    fun screen(): AnimationEditorShellScreen =
      AnimationEditorScreen(null, ModelIndex.parse("[entity]dbe:default")!!)
        .createTypedTimelineShell()

    // Clicks by pressing and releasing the left button at the element's centre, as two steps; with
    // reveal, it first scrolls the tag editor content until the centre lies at least 12 units
    // inside the viewport.
    fun click(id: String, reveal: Boolean = false) {
      s.apply {
        if (reveal) {
          waitUntil("reveal $id") { ui ->
            val bounds = ui.el("#$id").bounds()
            val viewport = ui.el("#tag-editor-content-scroll")
              .`as`(ScrollerView::class.java).viewPort
            val visible = bounds.centerY() >= viewport.positionY + 12 &&
              bounds.centerY() <= viewport.positionY + viewport.sizeHeight - 12
            // Scrolls one notch per poll toward the element: positive when its centre is above the
            // top margin, negative otherwise; waitUntil repeats this until visible is true.
            if (!visible) {
              ui.input().scroll(
                viewport.positionX + viewport.sizeWidth / 2,
                viewport.positionY + viewport.sizeHeight / 2,
                if (bounds.centerY() < viewport.positionY + 12) 1.0 else -1.0,
              )
            }
            visible
          }
        }
        step("press $id") { ui ->
          val bounds = ui.query().withId(id).one().bounds()
          x = bounds.centerX()
          y = bounds.centerY()
          ui.input().mouseDown(x, y, 0)
        }
        step("release $id") { it.input().mouseUp(x, y, 0) }
      }
    }

    // Writes the snapshot back as a draft and commits it, then deletes the test tag only if it
    // exists, so it can also run when the prepare step stopped early.
    fun restore() {
      original?.let { asset ->
        check(actions.writeDraft(action, asset).getOrThrow().ok)
        check(actions.commit(action).ok)
      }
      TagEditorSession("default").also {
        if (it.definitions.any { entry -> entry.name == tag }) {
          it.remove(tag)
          it.save()
        }
      }
      restored = true
    }

    s.timeoutMs(30_000L)
      .server("prepare isolated existing skill and input tag") { fixture ->
        // Only run inside the isolated skill-client working directory.
        check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
        fixture.player().server.playerList.op(fixture.player().gameProfile)
        PlayerPresetRuntime.load(fixture.player(), "default")
        // Fails the step when no official asset exists, since later checks compare against this
        // snapshot.
        original = requireNotNull(actions.readOfficial(action).getOrThrow())
        val session = TagEditorSession("default")
        check(session.definitions.none { it.name == tag })
        session.add(GameplayTagDefinition(name = tag, category = GameplayTagCategory.INPUT))
        session.save()
      }
      .openScreen("open input tag settings") { screen() }
      .awaitModularUI()

    click("skill-tab-tags")
    click("tag-category-input")
    s.typeInto("#tag-search", "RouteReview")
    click("tag-edit-$tag")
    click("tag-route-add-skill", reveal = true)

    // Waits until the dropdown candidates equal the set of official action ids, then scrolls until
    // the action's row fits inside the viewport with a 2-unit margin.
    s.waitUntil("reveal existing skill option") { ui ->
      val selector = ui.el("#tag-route-add-skill").`as`(Selector::class.java)
      val candidates = selector.candidates
      check(candidates.toSet() == actions.listOfficialIds().toSet())
      val index = candidates.indexOf(action)
      check(index >= 0)
      // Rows come from the list view when it has children, otherwise from the scroller's
      // container, and are indexed by the action's position among the candidates.
      val element = selector.listView.children.ifEmpty {
        selector.scrollerView.viewContainer.children
      }[index]
      val viewport = selector.scrollerView.viewPort
      val visible = element.positionY >= viewport.positionY + 2 &&
        element.positionY + element.sizeHeight <= viewport.positionY + viewport.sizeHeight - 2
      if (!visible) {
        ui.input().scroll(
          viewport.positionX + viewport.sizeWidth / 2,
          viewport.positionY + viewport.sizeHeight / 2,
          if (element.positionY < viewport.positionY) 1.0 else -1.0,
        )
      }
      visible
    }
    // Looks the row up again so any scrolling done by the wait is reflected in its position.
    s.step("choose skill with real input") { ui ->
      val selector = ui.el("#tag-route-add-skill").`as`(Selector::class.java)
      val element = selector.listView.children.ifEmpty {
        selector.scrollerView.viewContainer.children
      }[selector.candidates.indexOf(action)]
      x = element.positionX + element.sizeWidth / 2
      y = element.positionY + element.sizeHeight / 2
      ui.input().mouseDown(x, y, 0)
    }
      .step("release skill selection") { it.input().mouseUp(x, y, 0) }
      .step("route is draft only") {
        // Choosing a skill must change only the draft: the draft carries the test tag while the
        // official asset still equals the snapshot.
        check(actions.readDraft(action).getOrThrow()!!.skill.inputTag == tag)
        check(actions.readOfficial(action).getOrThrow() == original)
      }

    click("tag-undo")
    s.step("undo restores old input") {
      // Read through a new session, which must show the snapshot's original input tag for the
      // action; getValue throws if the action has no entry.
      check(TagEditorSession("default").state.skillInputs.getValue(action).tag == original!!.skill.inputTag)
    }
    click("tag-redo")
    click("tag-save")
    s.step("saved route shares the skill asset") {
      // After saving, the official action asset itself carries the tag.
      check(actions.readOfficial(action).getOrThrow()!!.skill.inputTag == tag)
    }
      .screenshot("input_skill_route_saved")
      .openScreen("reopen saved route") { screen() }
      .awaitModularUI()

    click("skill-tab-tags")
    click("tag-category-input")
    s.typeInto("#tag-search", "RouteReview")
    click("tag-edit-$tag")
    s.step("reopened route targets same skill") { ui ->
      check(ui.el("#tag-route-0-skill").`as`(Selector::class.java).value == action)
    }
      .server("saved input starts granted skill through runtime") { fixture ->
        val player = fixture.player()
        // Reloads skills, empties the selected slot and refreshes tags and grants before routing,
        // then checks that the player owns the skill under its default/ key.
        SkillRuntime.reload()
        player.inventory.setItem(player.inventory.selected, ItemStack.EMPTY)
        ManagedTagRuntime.refresh(player)
        SkillGrants.refresh(player)
        SkillRuntime.clearOwner(player)
        check(SkillGrants.owns(player, "default/$action"))

        val result = ActionInputRouter.handle(
          player, tag, 8_001L, fixture.level().gameTime)
        // The router must report the input as consumed by a window; on failure, the message is the
        // full result.
        check(result.decision == ActionInputRoutingDecision.WINDOW_CONSUMED) {
          result.toString()
        }
        // The skill must now be active for the player, and its runtime state is then cleared
        // again.
        check(SkillRuntime.active(player).any { it.key == "default/$action" })
        SkillRuntime.clearOwner(player)
      }

    click("tag-route-0-remove", reveal = true)
    click("tag-save")
    s.step("removal clears only routing") {
      val asset = actions.readOfficial(action).getOrThrow()!!
      // Removal empties the input tag; putting back the original tag and priority in a copy must
      // give the snapshot exactly, which shows that no other field changed.
      check(asset.skill.inputTag.isEmpty())
      check(
        asset.copy(skill = asset.skill.copy(
          inputTag = original!!.skill.inputTag,
          priority = original!!.skill.priority,
        )) == original
      )
    }
      .screenshot("input_skill_route_removed")

    s.timeoutMs(30_000L).server("restore isolated fixture") { restore() }
    // Runs after a failed step; the restored flag skips the cleanup when the normal restore step
    // already ran.
    s.teardownServer("restore fixture after failure") {
      if (!restored) restore()
    }
  }
}
