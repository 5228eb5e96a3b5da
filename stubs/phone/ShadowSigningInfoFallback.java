/*
 * Signers given through setSignatures still take priority; only a null there falls back to
 * getSigningDetails.
 */
package phone;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Phone stand-in: Robolectric's SigningInfo gives only what setSignatures set, so one parsed from
 * an APK falls back to the signers Android's parser found in it.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfoFallback extends ShadowSigningInfo {
    @RealObject
    private SigningInfo real;

    @Override
    @Implementation
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : real.getSigningDetails().getSignatures();
    }
}
