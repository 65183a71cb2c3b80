/*
 * An immutable value holding four network flags. equals compares all of them, hashCode folds them
 * with the usual multiplier of 31, and toString lists them by name.
 */
package work.constraints;

public final class NetworkState {
   public final boolean isConnected;
   public final boolean isValidated;
   public final boolean isMetered;
   public final boolean isNotRoaming;

   public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
      this.isConnected = isConnected;
      this.isValidated = isValidated;
      this.isMetered = isMetered;
      this.isNotRoaming = isNotRoaming;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof NetworkState)) {
         return false;
      } else {
         NetworkState that = (NetworkState)other;
         return this.isConnected == that.isConnected && this.isValidated == that.isValidated && this.isMetered == that.isMetered && this.isNotRoaming == that.isNotRoaming;
      }
   }

   public int hashCode() {
      int result = this.isConnected?1:0;
      // Worked example: with all four flags true, the result goes 1, then (1*31+1)*31+1 = 993. All
      // false gives 0.
      result = (result * 31 + (this.isValidated?1:0)) * 31 + (this.isMetered?1:0);
      // With all true, this gives 993*31+1 = 30784.
      result = result * 31 + (this.isNotRoaming?1:0);
      return result;
   }

   public String toString() {
      return "NetworkState(isConnected=" + this.isConnected + ", isValidated=" + this.isValidated + ", isMetered=" + this.isMetered + ", isNotRoaming=" + this.isNotRoaming + ")";
   }
}
