/*
 * Plain holder for license state: the activation flag, the expiry flag and the expiry time.
 */
package app.ui;

public final class LicenseInfo {
    public boolean activated;
    public boolean expired;
    public long expiresAt;
}
