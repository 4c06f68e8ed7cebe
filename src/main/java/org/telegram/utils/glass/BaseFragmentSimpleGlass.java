/*
 * A screen's glass parts: the factory of menu glass surfaces and the frosted source behind them.
 */
package org.telegram.utils.glass;

import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

public class BaseFragmentSimpleGlass {

    public interface GlassFactory {
        BlurredBackgroundDrawable create(View viewCache);
    }

    public interface GlassSource {
        /** How frosted the source is, 0..1. */
        void setProgress(float progress);
    }

    public GlassFactory menuFactory = view -> new BlurredBackgroundDrawable();
    public GlassSource menuGlassSource;
}
