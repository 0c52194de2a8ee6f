/*
 * Stand-in for Google Play's install-referrer service (not the real Play Store): the Robolectric
 * host gets a "com.android.vending" package whose referrer service the real
 * com.android.installreferrer client binds, and the service answers the referrer, click time and
 * install time that a run gives it.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {
    private static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    private final String referrer;
    private final long clickSeconds;
    private final long installSeconds;

    private InstallReferrerService(String referrer, long clickSeconds, long installSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
    }

    /** The client's getInstallReferrer call. */
    @Override
    public Bundle c(Bundle request) {
        // The request bundle is ignored, so every caller gets the same answer. The real Play Store
        // service identifies the caller from the package_name in that bundle, and it also reports
        // google_play_instant, which this stub leaves out.
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installSeconds);
        return details;
    }

    /** Installs a Play Store on the host whose referrer service answers these values. */
    public static void install(Application host, String referrer, long clickSeconds, long installSeconds) {
        ShadowPackageManager packages = shadowOf(host.getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = SERVICE.getPackageName();
        playStore.versionCode = 90000000;
        packages.installPackage(playStore);
        packages.addServiceIfNotPresent(SERVICE);
        packages.addIntentFilterForService(SERVICE, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(host).setComponentNameAndServiceForBindService(SERVICE,
                new InstallReferrerService(referrer, clickSeconds, installSeconds));
    }
}
