/*
 * The colours a glass surface is drawn with: fill, shadow, top and bottom strokes and outline.
 */
package org.telegram.ui.Components.blur3.drawable.color;

public interface BlurredBackgroundColorProvider {
    int getShadowColor();

    int getBackgroundColor();

    int getStrokeColorTop();

    int getStrokeColorBottom();

    int getOutlineColor();

    float getOutlineWidth();

    int getOutlineShadowColor();

    /** Shadow radius, or a negative value for the default. */
    float getShadowRadiusOverride();

    /** Shadow offset, or a negative value for the default. */
    float getShadowDyOverride();
}
