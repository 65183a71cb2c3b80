/*
 * A ValueFlow that collects an array of flows through a combining operation and forwards the
 * results to the given collector. collect wires a P_2 array factory, a StateCombiner, a
 * CombineOperation and a CombineScope built from the caller's continuation. It then starts the
 * operation undispatched through UndispatchedStarter.
 */
package work.constraints;

import androidx.lifecycle.P_2;

import combine.CombineOperation;
import combine.CombineScope;

import common.UnitValue;

import continuation.SuspendContinuation;

import flow.ValueCollector;
import flow.ValueFlow;

import suspension.SuspensionState;

import undispatched.UndispatchedStarter;

public final class CombinedFlow implements ValueFlow {
   public final ValueFlow[] flows;

   public CombinedFlow(ValueFlow[] flows) {
      this.flows = flows;
   }

   @Override
   public Object collect(ValueCollector collector, SuspendContinuation continuation) {
      ValueFlow[] flows;
      P_2 arrayFactory = new P_2(flows = this.flows, 3);
      StateCombiner combiner = new StateCombiner(3, null);
      CombineOperation operation = new CombineOperation(null, arrayFactory, combiner, collector, flows);
      CombineScope scope = new CombineScope(continuation, continuation.getContext());
      // May run the operation to completion at once, or return the suspended marker when it has to
      // wait.
      Object result = UndispatchedStarter.startOrReturn(scope, scope, operation);
      SuspensionState suspended = SuspensionState.COROUTINE_SUSPENDED;
      UnitValue unit = UnitValue.INSTANCE;
      // Any completed result is replaced by UnitValue, so callers see only two outcomes:
      // COROUTINE_SUSPENDED or UnitValue.INSTANCE.
      if (result != suspended) {
         result = unit;
      }
      if (result == suspended) {
         return result;
      }
      return unit;
   }
}
