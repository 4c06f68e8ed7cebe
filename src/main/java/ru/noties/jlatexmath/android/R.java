package ru.noties.jlatexmath.android;

public final class R {

    private R() {}

    public static final class attr {

        public static int jlmv_alignHorizontal = 0x7f0400f3;
        public static int jlmv_alignVertical = 0x7f0400f4;
        public static int jlmv_background = 0x7f0400f5;
        public static int jlmv_latex = 0x7f0400f6;
        public static int jlmv_textColor = 0x7f0400f7;
        public static int jlmv_textSize = 0x7f0400f8;

        private attr() {}
    }

    public static final class id {

        public static int center = 0x7f09007d;
        public static int end = 0x7f0900aa;
        public static int start = 0x7f0901b7;

        private id() {}
    }

    public static final class styleable {
        public static int[] JLatexMathView = {
                R.attr.jlmv_alignHorizontal,
                R.attr.jlmv_alignVertical,
                R.attr.jlmv_background,
                R.attr.jlmv_latex,
                R.attr.jlmv_textColor,
                R.attr.jlmv_textSize,
        };

        public static int JLatexMathView_jlmv_alignHorizontal = 0;
        public static int JLatexMathView_jlmv_alignVertical = 1;
        public static int JLatexMathView_jlmv_background = 2;
        public static int JLatexMathView_jlmv_latex = 3;
        public static int JLatexMathView_jlmv_textColor = 4;
        public static int JLatexMathView_jlmv_textSize = 5;

        private styleable() {}
    }

}
