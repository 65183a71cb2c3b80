/*
 * A one-argument function that maps a ConstraintChecker to the simple name of its runtime class,
 * shared through the INSTANCE singleton.
 */
package work.constraints;

import controllers.ConstraintChecker;

import functions.UnaryFunction;

import helper.BackupHelper;

import lambdas.BaseLambda;

public final class SimpleClassNameFunction extends BaseLambda implements UnaryFunction {
   public static final SimpleClassNameFunction INSTANCE = new SimpleClassNameFunction(1);

   public SimpleClassNameFunction(int arity) {
      super(arity);
   }

   public final Object invoke(Object o) {
      // The cast fails for non-ConstraintChecker input. The argument then goes through
      // BackupHelper.checkNotNullParameter before its class is read.
      ConstraintChecker it = (ConstraintChecker)o;
      BackupHelper.checkNotNullParameter(it, "it");
      return it.getClass().getSimpleName();
   }
}
