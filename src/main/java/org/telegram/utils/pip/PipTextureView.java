/*
 * The video view of a picture-in-picture window.
 */
package org.telegram.utils.pip;

import android.content.Context;
import android.view.TextureView;

public class PipTextureView extends TextureView {

    public PipTextureView(Context context) {
        super(context);
    }
}
