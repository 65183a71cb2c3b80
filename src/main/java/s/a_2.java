/*
 * View that creates a p.a_2 object in g, keeps it in both j and the inherited d, and forwards its
 * getters and setters to fields of that object. The stored type h is resolved into i for the
 * layout direction, and i is copied into s0 when h receives a p.a_2.
 */
package s;

import android.content.Context;
import android.util.AttributeSet;

public final class a_2 extends c_2 {
    public p.a_2 j;
    public int h;
    public int i;

    public a_2(Context context) {
        super(context);
    }

    @Override // s.c_2
    public final void g(AttributeSet attributeSet) {
        p.a_2 widget = new p.a_2();
        widget.s0 = 0;
        widget.t0 = true;
        widget.u0 = 0;
        widget.v0 = false;
        this.j = widget;
        this.d = widget;
        i();
    }

    public boolean getAllowsGoneWidget() {
        return this.j.t0;
    }

    public int getMargin() {
        return this.j.u0;
    }

    public int getType() {
        return this.h;
    }

    // Types 5 and 6 are start/end sides, mapped to left/right depending on layout direction.
    @Override // s.c_2
    public final void h(p.e_2 constraintWidget, boolean isRtl) {
        // Types other than 5 and 6 pass through unchanged; type 5 resolves to 1 in a right-to-left
        // layout and to 0 otherwise.
        int type = this.h;
        this.i = type;
        if (isRtl) {
            if (type == 5) {
                this.i = 1;
            } else if (type == 6) {
                this.i = 0;
            }
        } else if (type == 5) {
            this.i = 0;
        } else if (type == 6) {
            this.i = 1;
        }
        if (constraintWidget instanceof p.a_2) {
            ((p.a_2) constraintWidget).s0 = this.i;
        }
    }

    public void setAllowsGoneWidget(boolean allowsGoneWidget) {
        this.j.t0 = allowsGoneWidget;
    }

    public void setDpMargin(int dp) {
        // Rounds dp to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, stored as 5.
        this.j.u0 = (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    public void setMargin(int margin) {
        this.j.u0 = margin;
    }

    public void setType(int type) {
        this.h = type;
    }
}
