/*
 * An abstract ConstraintLayout base that also implements LayoutContract, built with null context
 * and attributes.
 */
package layout;

import ui.LayoutContract;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutContract {
    protected BaseConstraintLayout() {
        super(null, null);
    }

    /**
     * Zero value; no code shown reads it.
     */
    public static final int INITIAL_STATE = 0;
}
