/*
 * A parsed wallet pass: its texts and colours from pass.json and the images of the card, picked
 * for the screen's density and the language.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PkPass {

    /** One label and value of the card (header, primary, secondary and auxiliary fields, in that order). */
    public static class Field {
        public String label;
        public String value;
    }

    public String organizationName;
    public String description;
    public String logoText;
    public int foregroundColor;
    public int backgroundColor;
    public final ArrayList<Field> fields = new ArrayList<>();
    public Bitmap icon, logo, strip, thumbnail, background, footer, barcode;
}
