/*
 * A stateless singleton state for when constraints are satisfied.
 */
package work.constraints;

public final class ConstraintsMet extends ConstraintsState {
   public static final ConstraintsMet INSTANCE = new ConstraintsMet();
}
