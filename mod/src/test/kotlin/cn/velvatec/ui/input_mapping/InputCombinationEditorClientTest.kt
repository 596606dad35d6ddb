/*
 * Tests an InputMappingCombinationEditor built over an empty InputMappingAsset through its view:
 * one add click must put exactly one Button into the list, and the count label must start with the
 * rule-count text for zero.
 */
package cn.velvatec.ui.input_mapping

import cn.velvatec.Launched
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.client.inputUiText
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

/**
 * JUnit skips both tests unless the dbe.test.dist system property matches "client" in full.
 */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class InputCombinationEditorClientTest {
    @Test
    fun clickingTheViewsAddButtonStartsANewRule() {
        Launched.commands
        val editor = InputMappingCombinationEditor(InputMappingAsset())
        editor.view.add.click(UIEvent("click"))
        // single() throws unless the list holds exactly one child.
        assertTrue(editor.view.list.children.single() is Button)
    }

    @Test
    fun theViewsCountLabelShowsTheNumberOfRules() {
        Launched.commands
        val editor = InputMappingCombinationEditor(InputMappingAsset())
        assertEquals(inputUiText("combination", "count", 0), editor.view.count.text.string)
    }
}
