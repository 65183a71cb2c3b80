package backup;

import com.pribenia.clc.backup.DailyBackupWorker;

import java.io.File;
import java.io.FilenameFilter;

public final class BackupFileFilter implements FilenameFilter {
   /**
    * Accepts names such as "megaclc-auto-x.db"; the match is case-sensitive and the directory is
    * ignored.
    */
   public final boolean accept(File dir, String name) {
      String backupPath = DailyBackupWorker.BACKUP_RELATIVE_PATH;
      return name.startsWith("megaclc-auto-") && name.endsWith(".db");
   }
}
