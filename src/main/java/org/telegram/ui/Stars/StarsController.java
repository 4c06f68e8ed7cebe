/*
 * Star gift helpers.
 */
package org.telegram.ui.Stars;

import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

public class StarsController {

    /** The first attribute of the class, or null. */
    public static <T> T findAttribute(ArrayList<TL_stars.StarGiftAttribute> attributes, Class<T> type) {
        for (TL_stars.StarGiftAttribute attribute : attributes) {
            if (type.isInstance(attribute)) {
                return type.cast(attribute);
            }
        }
        return null;
    }
}
