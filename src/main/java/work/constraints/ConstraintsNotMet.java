/*
 * A ConstraintsState for unmet constraints that carries an int reason code. Equality, hashing and
 * toString depend only on that code. Two instances with reason 2 are equal and hash alike.
 */
package work.constraints;

public final class ConstraintsNotMet extends ConstraintsState {
   public final int reason;

   public ConstraintsNotMet(int reason) {
      this.reason = reason;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof ConstraintsNotMet)) {
         return false;
      } else {
         ConstraintsNotMet that = (ConstraintsNotMet)other;
         return this.reason == that.reason;
      }
   }

   public int hashCode() {
      return Integer.hashCode(this.reason);
   }

   public String toString() {
      return "ConstraintsNotMet(reason=" + this.reason + ")";
   }
}
