package callbacks;

/**
 * Receives the result of LicenseManager.checkLicense.
 */
public interface LicenseCallback {
    void onLicenseChecked(boolean valid);
}
