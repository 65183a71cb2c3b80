/*
 * Receives ConstraintsState values from a flow and passes each one, with the fixed work spec, to a
 * listener.
 */
package work.constraints;

import common.UnitValue;

import continuation.SuspendContinuation;

import flow.ValueCollector;

import model.WorkSpecModel;

public final class ConstraintsFlowCollector implements ValueCollector {
   public final ConstraintsListener listener;
   public final WorkSpecModel workSpec;

   public ConstraintsFlowCollector(ConstraintsListener listener, WorkSpecModel workSpec) {
      this.listener = listener;
      this.workSpec = workSpec;
   }

   @Override
   public Object emit(Object value, SuspendContinuation continuation) {
      // The cast fails with ClassCastException if the flow emits anything other than a
      // ConstraintsState.
      ConstraintsState it = (ConstraintsState)value;
      this.listener.onStateChanged(this.workSpec, it);
      // Never suspends; it always reports completion.
      return UnitValue.INSTANCE;
   }
}
