/*
 * Builds the animation editor's navigator, viewport, inspector and timeline views once and offers
 * a single object for reaching their controls. Each forwarding property is a getter that reads
 * through to its owning view on every access, so nothing is cached here. The mount call places
 * optional, externally built timeline and viewport elements into those views' host containers and
 * returns the same instance, so it can be chained after construction.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import dev.vfyjxf.taffy.style.TaffyPosition

internal class AnimationEditorViews {
    val navigatorView = AnimationEditorNavigatorView()
    val viewportView = AnimationEditorViewportView()
    val inspectorView = AnimationEditorInspectorView()
    val timelineView = AnimationEditorTimelineView()
    /**
     * Fixed order: navigator, viewport, inspector, timeline, built from the same instances the
     * named properties hold, so both routes reach identical views.
     */
    val all: List<View> = listOf(navigatorView, viewportView, inspectorView, timelineView)

    /**
     * Viewport-owned controls; each get() re-reads viewportView, so the type is whatever that view
     * declares.
     */
    val back get() = viewportView.back
    val undo get() = viewportView.undo
    val redo get() = viewportView.redo
    val save get() = viewportView.save
    val resetLayout get() = viewportView.resetLayout
    val title get() = viewportView.title
    val dirtyStatus get() = viewportView.dirtyStatus
    val findReplaceHost get() = viewportView.findReplaceHost
    val inspectorToggle get() = viewportView.inspectorToggle

    /**
     * Navigator-owned controls, forwarded the same way as the viewport group above.
     */
    val skeletonTab get() = navigatorView.skeletonTab
    val assetsTab get() = navigatorView.assetsTab
    val actionsTab get() = navigatorView.actionsTab
    val notifiesTab get() = navigatorView.notifiesTab
    val modelRow get() = navigatorView.modelRow
    val modelSelector get() = navigatorView.modelSelector
    val navigatorTitle get() = navigatorView.navigatorTitle
    val navigatorSearch get() = navigatorView.navigatorSearch
    val navigatorSearchRow get() = navigatorView.navigatorSearchRow
    val actionCreate get() = navigatorView.actionCreate
    val actionCategoryCreate get() = navigatorView.actionCategoryCreate
    val actionControls get() = navigatorView.actionControls
    val notifySourceAll get() = navigatorView.notifySourceAll
    val notifySourceDefault get() = navigatorView.notifySourceDefault
    val notifySourceCustom get() = navigatorView.notifySourceCustom
    val notifySourceControls get() = navigatorView.notifySourceControls
    val notifyTypeWindow get() = navigatorView.notifyTypeWindow
    val notifyTypeMarker get() = navigatorView.notifyTypeMarker
    val notifyTypeControls get() = navigatorView.notifyTypeControls
    val notifyOpen get() = navigatorView.notifyOpen
    val notifyBottomControls get() = navigatorView.notifyBottomControls
    val navigatorList get() = navigatorView.navigatorList
    val navigatorScroller get() = navigatorView.navigatorScroller
    val navigatorEmpty get() = navigatorView.navigatorEmpty
    val navigator get() = navigatorView.navigator

    val inspectorDetailsTab get() = inspectorView.inspectorDetailsTab
    val inspectorPreviewTab get() = inspectorView.inspectorPreviewTab
    val inspectorClose get() = inspectorView.inspectorClose
    val inspectorContent get() = inspectorView.inspectorContent
    /**
     * Goes through inspectorScroller, which is not forwarded as a property, so callers reset
     * inspector scrolling only through this method.
     */
    fun resetInspectorScroll() { inspectorView.inspectorScroller.verticalScroller.setValue(0f, true) }

    val status get() = timelineView.status

    /**
     * Either argument may be null, which leaves that host untouched; returns this for chaining.
     */
    fun mount(timelineElement: UIElement? = null, viewportElement: UIElement? = null): AnimationEditorViews {
        // The viewport element is added as is, with no layout override, unlike the timeline
        // element below.
        viewportElement?.let(viewportView.viewportHost::addChild)
        timelineElement?.let {
            // Stretch the timeline to fill its host.
            it.layout { layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(0f).right(0f).top(0f).bottom(0f) }
            timelineView.timelineHost.addChild(it)
        }
        return this
    }
}
