/*
 * Holds a row's title and subtitle views, which stay null until assigned after inflation.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TwoLineViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, subtitleView;
        public TwoLineViewHolder(View v) { super(v); }
    }
