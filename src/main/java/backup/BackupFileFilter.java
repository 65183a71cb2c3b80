/*
 * Accepts only file names that start with "megaclc-auto-" and end in ".db", whatever the
 * directory.
 */
package backup;

import java.io.File;
import java.io.FilenameFilter;

public final class BackupFileFilter implements FilenameFilter {
   public final boolean accept(File dir, String name) {
      return name.startsWith("megaclc-auto-") && name.endsWith(".db");
   }
}
