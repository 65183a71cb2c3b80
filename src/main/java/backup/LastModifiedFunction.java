package backup;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction {
   /**
    * A non-File argument fails the cast; a missing file yields 0 from lastModified.
    */
   public final long applyAsLong(Object o) {
      return ((File)o).lastModified();
   }
}
