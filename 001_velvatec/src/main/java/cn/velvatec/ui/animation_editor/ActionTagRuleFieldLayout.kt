package cn.velvatec.ui.animation_editor

/** Where the action inspector draws its tag rule controls: the tag fields, the interruptible row and the section rule fields. */
internal data class ActionTagRuleFieldLayout(
    val toggleY: Int,
    val identity: Rect,
    val activationAll: Rect,
    val activationAny: Rect,
    val activationNone: Rect,
    val granted: Rect,
    val blocked: Rect,
    val cancelled: Rect,
    val interrupters: Rect,
    val interruptibleY: Int,
    val sectionTitleY: Int,
    val sectionName: Rect,
    val sectionAll: Rect,
    val sectionAny: Rect,
    val sectionNone: Rect,
)
