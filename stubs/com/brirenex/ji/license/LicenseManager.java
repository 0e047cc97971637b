// Stand-in for the licence system: no licence can be had here, so every check refuses.
package com.brirenex.ji.license;

public class LicenseManager {
    public static boolean isAuditFeatureSupported() {
        return false;
    }
}
