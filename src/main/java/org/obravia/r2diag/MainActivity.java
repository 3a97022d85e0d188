/*
 * Runs a one-screen diagnostic that creates an EC P-256 signing key in AndroidKeyStore, inspects
 * its policy and attestation chain, drives two biometric-gated signatures, and then deletes the
 * key. Every step writes KEY=VALUE lines into one shared report, which is mirrored into a
 * selectable TextView and can be copied to the clipboard. Button enablement sets the order: a
 * successful generate enables sign #1, a successful sign #1 swaps to sign #2, and regeneration or
 * cleanup disables both. The steps share privateKey, challenge and pendingSignOrdinal, so each
 * step depends on what the previous one left there.
 */
package org.obravia.r2diag;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MainActivity extends FragmentActivity {
    /**
     * The alias is fixed, so a new run first deletes any key left by an earlier run, and cleanup
     * always targets this same entry.
     */
    private static final String ALIAS = "GOS_R2_DIAGNOSTIC_EC_P256";
    /**
     * Only the presence of this extension in the leaf certificate is checked; its contents are
     * never parsed.
     */
    private static final String ATTEST_OID = "1.3.6.1.4.1.11129.2.1.17";

    /**
     * The report grows for the whole life of the activity and is never cleared, so repeated
     * generate runs append to earlier output.
     */
    private final StringBuilder report = new StringBuilder();
    private TextView reportView;
    private Button sign1Button;
    private Button sign2Button;
    private Button cleanupButton;

    /**
     * Set only by a successful generate and cleared by reset, failure and cleanup; a null value is
     * what authenticateAndSign reads as "no key".
     */
    private PrivateKey privateKey;
    /**
     * Holds 32 random bytes that are embedded in the attestation request; only their SHA-256 is
     * ever written to the report.
     */
    private byte[] challenge;
    /**
     * Records which sign button opened the current prompt. The callbacks read this field rather
     * than the ordinal argument, so a newer request relabels the output of any earlier prompt
     * still pending.
     */
    private int pendingSignOrdinal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("GOS R2 Biometric Diagnostic");
        title.setTextSize(22f);
        root.addView(title);

        Button generate = new Button(this);
        generate.setText("1. Generate TEE auth-per-use test key");
        root.addView(generate);

        sign1Button = new Button(this);
        sign1Button.setText("2. Authenticate & sign #1");
        // Both sign buttons start disabled and are enabled only by the generate and sign flow
        // below.
        sign1Button.setEnabled(false);
        root.addView(sign1Button);

        sign2Button = new Button(this);
        sign2Button.setText("3. Authenticate & sign #2");
        sign2Button.setEnabled(false);
        root.addView(sign2Button);

        cleanupButton = new Button(this);
        cleanupButton.setText("4. Delete test key and verify cleanup");
        root.addView(cleanupButton);

        Button copy = new Button(this);
        copy.setText("Copy local report");
        root.addView(copy);

        reportView = new TextView(this);
        reportView.setTextIsSelectable(true);
        reportView.setTextSize(14f);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(reportView);
        // A height of 0 with weight 1 lets the scroll view take all vertical space left under the
        // buttons.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);

        // reportView already exists at this point, so each baseline line is shown at once.
        append("APP_ID=" + getPackageName());
        append("APP_VERSION=" + appVersion());
        append("SDK_INT=" + Build.VERSION.SDK_INT);
        append("STRONGBOX_FEATURE=" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
        // Reports true only for BIOMETRIC_SUCCESS; every other status, such as no enrolled
        // biometric or no hardware, reports false.
        append("BIOMETRIC_STRONG_AVAILABLE=" + (BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS));
        append("APK_SIGNING_CERT_SHA256=" + getAppSigningCertSha256());
        append("STATUS=READY");

        generate.setOnClickListener(v -> generateAndInspect());
        sign1Button.setOnClickListener(v -> authenticateAndSign(1));
        sign2Button.setOnClickListener(v -> authenticateAndSign(2));
        cleanupButton.setOnClickListener(v -> cleanupKey());
        // The clip is taken before REPORT_COPIED is appended, so the copied text never contains
        // that line.
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("GOS R2 diagnostic", report.toString()));
            append("REPORT_COPIED=true");
        });
    }

    private void generateAndInspect() {
        // Resetting first means that any failure below leaves no stale key and both sign buttons
        // disabled.
        resetRuntimeState();
        append("--- GENERATE ---");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // A leftover key is removed so that everything inspected below belongs to the key
            // generated in this run.
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
                append("PREEXISTING_ALIAS_DELETED=true");
            }

            challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);

            // A timeout of 0 with AUTH_BIOMETRIC_STRONG requires a separate strong biometric
            // authentication for each signing operation, which authenticateAndSign supplies
            // through a CryptoObject. Enrolling a new biometric invalidates the key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG)
                    .setInvalidatedByBiometricEnrollment(true)
                    .setAttestationChallenge(challenge)
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();

            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(ALIAS, null);
            // A missing entry or a non-private-key entry throws here and ends in the catch, which
            // reports STATUS=INCONCLUSIVE.
            privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

            // KeyInfo can be read only through the AndroidKeyStore KeyFactory, because the private
            // key material itself stays inside the keystore.
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = factory.getKeySpec(privateKey, KeyInfo.class);

            append("KEY_ALIAS=" + ALIAS);
            append("KEY_ALGORITHM=" + privateKey.getAlgorithm());
            append("KEY_SECURITY_LEVEL=" + securityLevel(info));
            append("INSIDE_SECURE_HARDWARE=" + info.isInsideSecureHardware());
            append("AUTH_REQUIRED=" + info.isUserAuthenticationRequired());
            append("AUTH_TIMEOUT_SECONDS=" + info.getUserAuthenticationValidityDurationSeconds());
            append("AUTH_TYPE=" + info.getUserAuthenticationType());
            append("AUTH_TYPE_BIOMETRIC_STRONG_ONLY=" + (
                    info.getUserAuthenticationType() == KeyProperties.AUTH_BIOMETRIC_STRONG));
            append("AUTH_ENFORCED_BY_SECURE_HARDWARE=" + info.isUserAuthenticationRequirementEnforcedBySecureHardware());
            append("INVALIDATED_BY_BIOMETRIC_ENROLLMENT=" + info.isInvalidatedByBiometricEnrollment());
            append("CHALLENGE_SHA256=" + sha256(challenge));

            Certificate[] chain = ks.getCertificateChain(ALIAS);
            // The chain counts as present only with a leaf plus at least one issuer: a length of 1
            // gives false, and a length of 3 gives true.
            boolean chainPresent = chain != null && chain.length >= 2;
            boolean attestationPresent = false;
            if (chainPresent && chain[0] instanceof X509Certificate) {
                attestationPresent = ((X509Certificate) chain[0]).getExtensionValue(ATTEST_OID) != null;
            }
            append("ATTESTATION_CHAIN_PRESENT=" + chainPresent);
            append("ATTESTATION_CHAIN_LENGTH=" + (chain == null ? 0 : chain.length));
            append("ANDROID_KEY_ATTESTATION_EXTENSION_PRESENT=" + attestationPresent);

            // This probe signs before any authentication, so it runs against the freshly generated
            // key.
            boolean unauthDenied = testUnauthenticatedSign();
            append("UNAUTH_SIGN_DENIED=" + unauthDenied);

            boolean teeLevel = isTeeSecurityLevel(info);
            // Both conditions must hold: auth required with a 30-second timeout fails, and so does
            // timeout 0 without required auth.
            boolean authPerUse = info.isUserAuthenticationRequired()
                    && info.getUserAuthenticationValidityDurationSeconds() == 0;
            boolean strongOnly = info.getUserAuthenticationType() == KeyProperties.AUTH_BIOMETRIC_STRONG;

            append("TEE_BACKED=" + teeLevel);
            append("AUTH_PER_USE_POLICY=" + authPerUse);
            append("BIOMETRIC_STRONG_ONLY_POLICY=" + strongOnly);
            // All six checks must pass. For example, on API 31 or later a StrongBox key fails
            // teeLevel even though it is in secure hardware.
            append("KEY_PRECHECK_PASS=" + (teeLevel && authPerUse && strongOnly && chainPresent && attestationPresent && unauthDenied));

            // This line is reached only when every step above succeeded, so sign #1 can never
            // start with an uninspected key.
            sign1Button.setEnabled(true);
            sign2Button.setEnabled(false);
            append("STATUS=KEY_READY");
        } catch (Exception e) {
            append("ERROR_GENERATE=" + safeException(e));
            append("STATUS=INCONCLUSIVE");
            privateKey = null;
            sign1Button.setEnabled(false);
            sign2Button.setEnabled(false);
        }
    }

    private boolean testUnauthenticatedSign() {
        return testUnauthenticatedSign("UNAUTH");
    }

    // Returns true when signing without authentication is refused by the keystore.
    private boolean testUnauthenticatedSign(String labelPrefix) {
        // Any exception, whatever its cause, counts as a denial; the recorded exception chain is
        // what lets a reader tell a keystore refusal apart from other failures.
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(privateKey);
            // The label is part of the signed message, so probes from different call sites sign
            // different data.
            sig.update(("GOS-R2-" + labelPrefix + "-PROBE").getBytes(StandardCharsets.UTF_8));
            byte[] signature = sig.sign();
            append(labelPrefix + "_SIGNATURE_PRODUCED=true");
            append(labelPrefix + "_SIGNATURE_SHA256=" + sha256(signature));
            return false;
        } catch (Exception e) {
            append(labelPrefix + "_SIGNATURE_PRODUCED=false");
            append(labelPrefix + "_DENIAL_EXCEPTION_CHAIN=" + throwableChain(e));
            return true;
        }
    }

    /**
     * Walks the cause chain outermost first and joins each level's simple class name and flattened
     * message with " <- ". A two-level chain gives "A:msg <- B:cause". Each message is cut to 160
     * characters.
     */
    private static String throwableChain(Throwable e) {
        StringBuilder b = new StringBuilder();
        Throwable cur = e;
        int i = 0;
        // The cap of eight levels keeps the output short and also ends the loop if a cause chain
        // loops back on itself.
        while (cur != null && i < 8) {
            if (i > 0) b.append(" <- ");
            b.append(cur.getClass().getSimpleName());
            String m = cur.getMessage();
            if (m != null && !m.isEmpty()) {
                String s = m.replace('\n', ' ').replace('\r', ' ');
                if (s.length() > 160) s = s.substring(0, 160);
                b.append(":").append(s);
            }
            cur = cur.getCause();
            i++;
        }
        return b.toString();
    }

    /**
     * Initializes a Signature, wraps it in a CryptoObject and shows a strong-biometric prompt. The
     * signing itself finishes later in onAuthenticationSucceeded, which runs on the main executor.
     */
    private void authenticateAndSign(int ordinal) {
        if (privateKey == null) {
            append("SIGN_" + ordinal + "_ERROR=no_key");
            return;
        }
        try {
            Signature prepared = Signature.getInstance("SHA256withECDSA");
            // initSign has to run before the prompt, because the CryptoObject wraps this
            // initialized Signature. A UserNotAuthenticatedException raised here is logged
            // separately by the first catch.
            prepared.initSign(privateKey);
            pendingSignOrdinal = ordinal;

            Executor executor = ContextCompat.getMainExecutor(this);
            // A new prompt is built for each request; its callbacks run on the main thread, so
            // they can update buttons and the report directly.
            BiometricPrompt prompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    try {
                        BiometricPrompt.CryptoObject co = result.getCryptoObject();
                        // The result's Signature is the one the authentication authorized; without
                        // a CryptoObject nothing is signed.
                        Signature authSig = co == null ? null : co.getSignature();
                        if (authSig == null) {
                            append("SIGN_" + pendingSignOrdinal + "_ERROR=missing_crypto_object");
                            return;
                        }
                        // The ordinal is part of the message, so sign #1 and sign #2 sign
                        // different data.
                        authSig.update(("GOS-R2-SIGN-" + pendingSignOrdinal).getBytes(StandardCharsets.UTF_8));
                        byte[] signature = authSig.sign();
                        append("SIGN_" + pendingSignOrdinal + "_AUTH_OK=true");
                        append("SIGN_" + pendingSignOrdinal + "_SIGNATURE_SHA256=" + sha256(signature));

                        // After sign #1, a fresh unauthenticated probe records whether the
                        // keystore still refuses a new operation once an authenticated one has
                        // completed. It then moves the flow on to sign #2.
                        if (pendingSignOrdinal == 1) {
                            boolean unauthDeniedAfterSign1 = testUnauthenticatedSign("POST_SIGN1_UNAUTH");
                            append("POST_SIGN1_UNAUTH_SIGN_DENIED=" + unauthDeniedAfterSign1);
                            sign1Button.setEnabled(false);
                            sign2Button.setEnabled(true);
                        } else if (pendingSignOrdinal == 2) {
                            sign2Button.setEnabled(false);
                            append("SECOND_PROMPT_COMPLETED=true");
                            append("DIAGNOSTIC_PASS_CANDIDATE=true");
                            append("STATUS=READY_FOR_CLEANUP");
                        }
                    } catch (Exception e) {
                        // Buttons are left unchanged, so the same step can be retried.
                        append("SIGN_" + pendingSignOrdinal + "_ERROR=" + safeException(e));
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Covers cancel, lockout and similar errors; the button state is untouched, so
                    // the step can be retried.
                    append("SIGN_" + pendingSignOrdinal + "_AUTH_ERROR=" + errorCode + ":" + errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected biometric does not end the prompt, so this line can appear
                    // several times before a success or an error.
                    append("SIGN_" + pendingSignOrdinal + "_AUTH_FAILED=true");
                }
            });

            // A negative button is required here because device-credential authentication is not
            // among the allowed authenticators.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("GOS R2 diagnostic")
                    .setSubtitle("Authenticate this single signing operation")
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Cancel")
                    .build();
            append("SIGN_" + ordinal + "_PROMPT_REQUESTED=true");
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(prepared));
        } catch (UserNotAuthenticatedException e) {
            append("SIGN_" + ordinal + "_PREPARE_AUTH_REQUIRED=true");
        } catch (Exception e) {
            append("SIGN_" + ordinal + "_PREPARE_ERROR=" + safeException(e));
        }
    }

    /**
     * Deletes the key if present, then checks again on a fresh load, so cleanup works whether or
     * not a key exists. Runtime state is cleared only on the non-exception path.
     */
    private void cleanupKey() {
        append("--- CLEANUP ---");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
            // Reloading before the second check means the confirmation comes from a new read of
            // the keystore, not from the load used for deletion.
            ks.load(null);
            boolean present = ks.containsAlias(ALIAS);
            append("CLEANUP_CONFIRMED=" + (!present));
            privateKey = null;
            challenge = null;
            sign1Button.setEnabled(false);
            sign2Button.setEnabled(false);
            append(present ? "STATUS=CLEANUP_FAILED" : "STATUS=CLEAN");
        } catch (Exception e) {
            append("CLEANUP_ERROR=" + safeException(e));
            append("CLEANUP_CONFIRMED=false");
        }
    }

    /**
     * Neither the report nor the always-enabled cleanup button is touched here.
     */
    private void resetRuntimeState() {
        privateKey = null;
        challenge = null;
        pendingSignOrdinal = 0;
        sign1Button.setEnabled(false);
        sign2Button.setEnabled(false);
    }

    /**
     * On API 31 or later the exact level is named; older releases expose only a boolean, so they
     * can report only SECURE_HARDWARE or SOFTWARE.
     */
    private String securityLevel(KeyInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            switch (info.getSecurityLevel()) {
                case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT: return "TEE";
                case KeyProperties.SECURITY_LEVEL_STRONGBOX: return "STRONGBOX";
                case KeyProperties.SECURITY_LEVEL_SOFTWARE: return "SOFTWARE";
                case KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE: return "UNKNOWN_SECURE";
                default: return "UNKNOWN(" + info.getSecurityLevel() + ")";
            }
        }
        return info.isInsideSecureHardware() ? "SECURE_HARDWARE" : "SOFTWARE";
    }

    /**
     * Before API 31, any secure hardware counts, StrongBox included; on API 31 or later only
     * TRUSTED_ENVIRONMENT passes.
     */
    private boolean isTeeSecurityLevel(KeyInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return info.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
        }
        return info.isInsideSecureHardware();
    }

    private String appVersion() {
        try {
            // A null versionName is shown in the report as "null" by string concatenation.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Hashes only the first current APK signer's certificate; a failure is reported as ERROR plus
     * the exception's class name.
     */
    private String getAppSigningCertSha256() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo.signingInfo == null) return "UNKNOWN";
            android.content.pm.Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
            if (signatures == null || signatures.length == 0) return "UNKNOWN";
            return sha256(signatures[0].toByteArray());
        } catch (Exception e) {
            return "ERROR:" + e.getClass().getSimpleName();
        }
    }

    /**
     * Produces 64 lowercase hex characters; Locale.ROOT keeps the format output ASCII regardless
     * of the device locale. Returns "ERROR" if hashing fails.
     */
    private static String sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(input);
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x));
            return b.toString();
        } catch (Exception e) {
            return "ERROR";
        }
    }

    /**
     * Unlike throwableChain, this reports only the top-level exception, with its message flattened
     * and cut to 180 characters. A null message yields "ClassName:".
     */
    private static String safeException(Exception e) {
        String message = e.getMessage();
        if (message == null) message = "";
        message = message.replace('\n', ' ').replace('\r', ' ');
        if (message.length() > 180) message = message.substring(0, 180);
        return e.getClass().getSimpleName() + ":" + message;
    }

    /**
     * Each call resets the whole view text from the report; the null check covers any call made
     * before the view exists.
     */
    private void append(String line) {
        report.append(line).append('\n');
        if (reportView != null) reportView.setText(report.toString());
    }

    /**
     * Converts dp to pixels with rounding: at a density of 2.625, dp(16) is 16 × 2.625 = 42.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
