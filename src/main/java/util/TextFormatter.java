package util;

import android.app.Dialog;
import android.view.Window;
import android.widget.EditText;

/**
 * Small text and dialog helpers shared by the screens.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /** Gives the dialog's window the background resource and returns the window for its layout. */
    public static Window windowWithBackground(Dialog dialog, int drawableRes) {
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(drawableRes);
        return window;
    }

    /** The trimmed text of a field. */
    public static String textOf(EditText field) {
        return field.getText().toString().trim();
    }

    /** Appends the formatted values, then the suffix. */
    public static void appendFormatted(String format, Object[] args, StringBuilder sb, String suffix) {
        sb.append(String.format(format, args)).append(suffix);
    }
}
