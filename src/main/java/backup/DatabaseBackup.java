/*
 * Builds a plain-text SQL dump of a fixed list of local tables and mails it over Gmail SMTP as an
 * attachment. The address and app password are kept in the app's private shared preferences under
 * "mega_clc_prefs". saveBackupCredentials stores them, and the getters read them back.
 * sendBackupEmail validates its arguments, reads each table into INSERT statements, and rejects a
 * dump that is too short. It then builds a two-part MIME message and turns send failures into
 * readable exceptions.
 */
package backup;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public abstract class DatabaseBackup {

    // ── جداول ستُنسخ كلها ─────────────────────────────────
    public static final String[] TABLE_NAMES = {
            "products", "customers", "sales", "debts", "debt_payments",  "personal_debts", "expenses", "suppliers", "supplier_invoices", "supplier_invoice_items", 
            "supplier_payments", "exchange_rate", "returns", "product_bundles", "product_bundle_items"
    };

    // ── قراءة إعدادات البريد المحفوظة ─────────────────────

    public static String getBackupPassword(Context context) {
        // Returns "" when nothing was saved. Going through the application context lets any
        // Context, such as an Activity, be passed.
        return context.getApplicationContext()
                .getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE)
                .getString("backup_app_password", "");
    }

    public static String getBackupEmail(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE)
                .getString("backup_email", "");
    }

    /**
     * A null argument is stored as "", and other values are trimmed. apply() writes
     * asynchronously, so the call returns before the values reach disk.
     */
    public static void saveBackupCredentials(Context context, String email, String appPassword) {
        context.getApplicationContext()
                .getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("backup_email", email != null ? email.trim() : "")
                .putString("backup_app_password", appPassword != null ? appPassword.trim() : "")
                .apply();
    }

    // ── إرسال النسخة الاحتياطية إلى البريد ────────────────

    public static void sendBackupEmail(Context ctx, String toEmail, String appPassword) throws Exception {
        // Whitespace-only values count as missing. Both checks run before the database is opened.
        if (toEmail == null || toEmail.trim().isEmpty())
            throw new Exception("البريد غير محدد");
        if (appPassword == null || appPassword.trim().isEmpty())
            throw new Exception("كلمة مرور التطبيق غير محددة");

        // Uses the shared helper instance's readable database. It is not closed here.
        android.database.sqlite.SQLiteDatabase db = com.pribenia.clc.api.LocalDatabaseHelper
                .getInstance(ctx).getReadableDatabase();

        StringBuilder backup = new StringBuilder();
        // Locale.US keeps the date digits ASCII whatever the device locale is.
        backup.append("-- Sample Store Mobile Backup ")
                .append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .append("\n\n");

        for (String table : TABLE_NAMES) {
            Cursor c = null;
            try {
                // Each table contributes at most 5000 rows. There is no ORDER BY, so which rows
                // and their order are up to SQLite.
                c = db.rawQuery("SELECT * FROM " + table + " LIMIT 5000", null);
                // An empty table emits nothing, not even the trailing blank line.
                if (c.getCount() == 0) continue;
                String[] cols = c.getColumnNames();
                while (c.moveToNext()) {
                    // The column list is repeated for every row, so each INSERT can run on its
                    // own.
                    backup.append("INSERT INTO ").append(table).append(" (");
                    for (int i = 0; i < cols.length; i++) {
                        if (i > 0) backup.append(", ");
                        backup.append(cols[i]);
                    }
                    backup.append(") VALUES (");
                    for (int i = 0; i < cols.length; i++) {
                        if (i > 0) backup.append(", ");
                        // Every value is read as text, so numbers are quoted too: 5 becomes '5'.
                        String v = c.getString(i);
                        if (v == null) {
                            backup.append("NULL");
                        } else {
                            // Single quotes are doubled for SQL: O'Neil becomes 'O''Neil'.
                            backup.append("'").append(v.replace("'", "''")).append("'");
                        }
                    }
                    backup.append(");\n");
                }
                backup.append("\n");
            } catch (Exception e) {
                // A table that can't be read fails the backup, so no partial copy is sent as whole.
                throw new Exception(table + ": " + e.getMessage(), e);
            } finally {
                // Runs on the continue for empty tables and on the rethrow too, so no cursor is
                // left open.
                if (c != null) c.close();
            }
        }

        String sql = backup.toString();
        // The header alone is 42 characters (30 of text, a 10-character date and two newlines). A
        // dump where every table was empty therefore falls under 100 and is rejected.
        if (sql == null || sql.length() < 100) throw new Exception("لا توجد بيانات للنسخ");

        // ── إعداد رسالة البريد ────────────
        final String fileName = "sample-store-backup-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".sql";
        // Adds hours and minutes for the subject and body. The file name uses only the date.
        final String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());

        Properties props = new Properties();
        // Port 465 with SSL enabled means implicit TLS from the first byte.
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.port", "465");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.ssl.enable", "true");
        // Values are milliseconds: 15 seconds to connect, 30 seconds per socket read.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "30000");
        // The same trimmed address is the SMTP login, the sender and the only recipient, so the
        // backup is mailed to oneself.
        final String from = toEmail.trim();
        final String pwd = appPassword.trim();
        // Session.getInstance builds a fresh session on each call, so the current credentials are
        // always used rather than a cached default session.
        Session session = Session.getInstance(props, new SmtpAuthenticator(from, pwd));

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(from));
        // A UTF-8 charset is needed for the Arabic text in the subject.
        message.setSubject("Sample Store POS - نسخة احتياطية " + nowDate, "UTF-8");

        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText("نسخة احتياطية من تطبيق Sample Store POS\n"
                + "التاريخ: " + nowDate + "\n\n"
                + "الملف المرفق بصيغة SQL يمكن استيراده من التطبيق أو الكمبيوتر.", "UTF-8");

        MimeBodyPart attPart = new MimeBodyPart();
        // Sending UTF-8 bytes as octet-stream makes mail clients treat the dump as a file to save
        // rather than display.
        ByteArrayDataSource ds = new ByteArrayDataSource(sql.getBytes("UTF-8"), "application/octet-stream");
        attPart.setDataHandler(new DataHandler(ds));
        attPart.setFileName(fileName);

        MimeMultipart multipart = new MimeMultipart();
        // The body text is added first and the attachment second.
        multipart.addBodyPart(bodyPart);
        multipart.addBodyPart(attPart);
        message.setContent(multipart);

        try {
            Transport.send(message);
        } catch (AuthenticationFailedException e) {
            // A login rejection is reported separately with a hint about the 16-character app
            // password.
            throw new Exception("فشل التحقق من البريد — تأكد أنك تستخدم كلمة مرور التطبيق (16 خانة) وليس كلمة مرور الحساب", e);
        } catch (MessagingException e) {
            // Other mail errors keep their own message, or fall back to a fixed one when it is
            // null or empty.
            throw new Exception(e.getMessage() != null && !e.getMessage().isEmpty()
                    ? e.getMessage() : "تعذر الاتصال ببريد Gmail", e);
        }
    }
}
