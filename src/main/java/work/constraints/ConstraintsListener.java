/*
 * A callback that receives a work spec's new ConstraintsState.
 */
package work.constraints;

import model.WorkSpecModel;

public interface ConstraintsListener {
   void onStateChanged(WorkSpecModel workSpec, ConstraintsState state);
}
