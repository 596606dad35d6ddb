// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of a slider.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class SliderStyle {
    private float sliderStep;

    /** The step as a share of the range (0 means continuous). */
    public SliderStyle sliderStep(float sliderStep) {
        this.sliderStep = sliderStep;
        return this;
    }

    public float sliderStep() {
        return sliderStep;
    }
}
