/*
 * Holds two drawable resource ids as compile-time integer constants.
 */
package app.res;

public abstract class DrawableIds {
    public static final int drawable_dialog_bg=2131165441;
    public static final int drawable_progress=2131165442;
}
