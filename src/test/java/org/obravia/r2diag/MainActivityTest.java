package org.obravia.r2diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job as a person does it on the phone: launch, tap, touch the sensor, paste. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Phone.boot();
    }

    private String after(Runnable action) {
        return Phone.step(activity, action);
    }

    private String tap(int button) {
        return after(() -> Phone.tap(activity, button));
    }

    private static void assertLines(String screen, String... lines) {
        // Each expected line must stand whole between two newlines, so "STATUS=READY" does not
        // match a screen that shows only "STATUS=READY_FOR_CLEANUP".
        for (String line : lines) assertTrue(line + " in\n" + screen, screen.contains("\n" + line + "\n"));
    }

    private static String value(String screen, String key) {
        // The key goes into the regex unescaped, and the keys used here are letters, digits and
        // underscores. The dot stops at a line end, so the group is the rest of the first matching
        // line.
        Matcher m = Pattern.compile("\n" + key + "=(.*)\n").matcher(screen);
        assertTrue(key + " in\n" + screen, m.find());
        return m.group(1);
    }

    private boolean enabled(int button) {
        return Phone.buttons(activity).get(button - 1).isEnabled();
    }

    @Test
    public void launchShowsBaselineReport() {
        String screen = Phone.screen(activity);
        assertLines(screen, "GOS R2 Biometric Diagnostic", "APP_ID=org.obravia.r2diag", "APP_VERSION=1.0",
                "SDK_INT=35", "BIOMETRIC_STRONG_AVAILABLE=true", "STATUS=READY");
        // Sixty-four lowercase hex digits is the length of a SHA-256 digest in hex.
        assertTrue(value(screen, "APK_SIGNING_CERT_SHA256").matches("[0-9a-f]{64}"));
        assertEquals(5, Phone.buttons(activity).size());
        // With no key yet, both sign buttons are disabled, and Phone.tap ignores taps on them.
        assertFalse(enabled(2));
        assertFalse(enabled(3));
    }

    @Test
    public void generateInspectsKeyAndSecondRunDeletesIt() {
        String screen = tap(1);
        assertLines(screen, "--- GENERATE ---", "AUTH_REQUIRED=true", "AUTH_TIMEOUT_SECONDS=0",
                "AUTH_TYPE_BIOMETRIC_STRONG_ONLY=true", "TEE_BACKED=true", "ATTESTATION_CHAIN_PRESENT=true",
                "ANDROID_KEY_ATTESTATION_EXTENSION_PRESENT=true", "UNAUTH_SIGN_DENIED=true",
                "KEY_PRECHECK_PASS=true", "STATUS=KEY_READY");
        assertTrue(value(screen, "CHALLENGE_SHA256").matches("[0-9a-f]{64}"));
        assertTrue(enabled(2));
        // Tapping 1 again while the key exists must first report that the old alias was deleted.
        assertLines(tap(1), "PREEXISTING_ALIAS_DELETED=true");
    }

    @Test
    public void touchAuthorizesSignOne() {
        tap(1);
        assertLines(tap(2), "SIGN_1_PROMPT_REQUESTED=true");
        // A touch authorizes the prompt's signature in KeyStoreStub and queues the success
        // callback, which runs when step idles the looper.
        String screen = after(FingerprintSensorStub::touch);
        assertLines(screen, "SIGN_1_AUTH_OK=true", "POST_SIGN1_UNAUTH_SIGN_DENIED=true");
        assertTrue(value(screen, "SIGN_1_SIGNATURE_SHA256").matches("[0-9a-f]{64}"));
        assertFalse(enabled(2));
        assertTrue(enabled(3));
    }

    @Test
    public void secondTouchSignsOtherData() {
        tap(1);
        tap(2);
        after(FingerprintSensorStub::touch);
        tap(3);
        String screen = after(FingerprintSensorStub::touch);
        assertLines(screen, "SIGN_2_AUTH_OK=true", "SECOND_PROMPT_COMPLETED=true",
                "DIAGNOSTIC_PASS_CANDIDATE=true", "STATUS=READY_FOR_CLEANUP");
        assertNotEquals(value(screen, "SIGN_1_SIGNATURE_SHA256"), value(screen, "SIGN_2_SIGNATURE_SHA256"));
        assertFalse(enabled(3));
    }

    @Test
    public void cancelAndUnknownFingerLeaveSignOneToRetry() {
        tap(1);
        tap(2);
        // Cancel arrives as error 13, the negative-button error, with the button's text. Sign 1 is
        // enabled again afterwards so the user can retry.
        assertLines(after(FingerprintSensorStub::cancel), "SIGN_1_AUTH_ERROR=13:Cancel");
        assertTrue(enabled(2));
        tap(2);
        // An unknown finger leaves the prompt open, so the next touch completes the same sign with
        // no new tap.
        assertLines(after(FingerprintSensorStub::reject), "SIGN_1_AUTH_FAILED=true");
        assertLines(after(FingerprintSensorStub::touch), "SIGN_1_AUTH_OK=true");
    }

    @Test
    public void cleanupDeletesKeyAndWorksWithNoKey() throws Exception {
        tap(1);
        String screen = tap(4);
        assertLines(screen, "--- CLEANUP ---", "CLEANUP_CONFIRMED=true", "STATUS=CLEAN");
        // Asks the keystore directly, so the alias must really be gone and not only reported as
        // deleted.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("GOS_R2_DIAGNOSTIC_EC_P256"));
        assertFalse(enabled(2));
        assertFalse(enabled(3));
        // A second cleanup with no key still confirms, and it must end the screen, followed by the
        // blank line.
        assertTrue(tap(4).endsWith("CLEANUP_CONFIRMED=true\nSTATUS=CLEAN\n\n"));
    }

    @Test
    public void copyPutsReportWithoutCopiedLineOnClipboard() {
        String before = Phone.screen(activity);
        String screen = tap(5);
        assertLines(screen, "REPORT_COPIED=true");
        String clip = Phone.paste(activity);
        // The clip stops at STATUS=READY because the REPORT_COPIED line is added after the copy.
        // It appears inside the screen from before the tap.
        assertTrue(clip.endsWith("STATUS=READY\n"));
        assertTrue(before.contains(clip));
    }
}
