package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.p0_2;

/**
 * Holds the single label view of a quick product button.
 */
public final class QuickProductViewHolder extends p0_2 {
    public TextView labelView;

    public QuickProductViewHolder(View view) {
        super(view);
    }
}
