/*
 * Supplies a fixed username and password to JavaMail when a session asks for SMTP authentication.
 * It is used by DatabaseBackup with the trimmed Gmail address and app password.
 */
package backup;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class SmtpAuthenticator extends Authenticator {
    public final String username;
    public final String password;

    public SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }
    @Override
    public final PasswordAuthentication getPasswordAuthentication() {
        // A new PasswordAuthentication is built on each request from the stored fields.
        return new PasswordAuthentication(this.username, this.password);
    }
}
