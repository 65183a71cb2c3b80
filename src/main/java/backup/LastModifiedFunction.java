package backup;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction<File> {
   /**
    * A missing file yields 0 from lastModified.
    */
   public final long applyAsLong(File file) {
      return file.lastModified();
   }
}
