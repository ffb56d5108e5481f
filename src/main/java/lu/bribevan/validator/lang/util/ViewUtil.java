package lu.bribevan.validator.lang.util;

import android.graphics.PorterDuff;

/**
 * View helpers.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Maps Android's tint-mode attribute values to their PorterDuff modes; any other value gives
     * SRC_OVER, the attribute's default.
     */
    public static PorterDuff.Mode intToPorterDuffMode(int mode) {
        switch (mode) {
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return PorterDuff.Mode.SRC_OVER;
        }
    }
}
