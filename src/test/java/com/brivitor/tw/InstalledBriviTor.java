/*
 * Application subclass run in place of BriviTor under Robolectric. It gives the package a signing
 * certificate when it has none, then runs BriviTor's start-up unchanged.
 */
package com.brivitor.tw;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

/**
 * The host's part of starting BriviTor under Robolectric (robolectric.properties names this
 * class as the application): on a device the installed package carries its signing certificate,
 * which BriviTor.logKeyHashes reads at start; Robolectric's package has none, so this gives it
 * one before BriviTor's own onCreate runs. Nothing else differs from BriviTor.
 */
public class InstalledBriviTor extends BriviTor {

    @Override
    public void onCreate() {
        // The mutable record is the package's own entry, so the signatures set here are what later
        // package queries return.
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // A missing record, or one that already has signatures, is left as it is.
        if (info != null && info.signatures == null) {
            info.signatures = new Signature[] {
                    new Signature("stand-in signing certificate".getBytes(StandardCharsets.UTF_8))};
        }
        // Must come after the assignment, because start-up reads the signatures.
        super.onCreate();
    }
}
