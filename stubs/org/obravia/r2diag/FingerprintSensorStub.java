/*
 * Stand-in for the device's fingerprint sensor; not part of the app. A Robolectric shadow of the
 * framework BiometricPrompt, given in robolectric.properties, that keeps the open prompt and lets
 * the phone touch the sensor with an enrolled finger, touch it with an unknown finger, or press
 * the prompt's Cancel button.
 */
package org.obravia.r2diag;

import android.hardware.biometrics.BiometricConstants;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class FingerprintSensorStub {
    private static FingerprintSensorStub open;

    @RealObject private BiometricPrompt prompt;
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        open = this;
    }

    /** The prompt that is showing, or null. */
    static BiometricPrompt openPrompt() {
        return open == null ? null : open.prompt;
    }

    /** An enrolled finger: the keystore authorizes the prompt's operation and the prompt closes. */
    static void touch() {
        FingerprintSensorStub shown = close();
        KeyStoreStub.authorize(shown.crypto.getSignature());
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                shown.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        shown.executor.execute(() -> shown.callback.onAuthenticationSucceeded(result));
    }

    /** An unknown finger: the prompt says so and stays open. */
    static void reject() {
        FingerprintSensorStub shown = open;
        shown.executor.execute(shown.callback::onAuthenticationFailed);
    }

    /** The prompt's Cancel button. */
    static void cancel() {
        FingerprintSensorStub shown = close();
        shown.executor.execute(() -> shown.callback.onAuthenticationError(
                BiometricConstants.BIOMETRIC_ERROR_NEGATIVE_BUTTON, shown.prompt.getNegativeButtonText()));
    }

    private static FingerprintSensorStub close() {
        FingerprintSensorStub shown = open;
        open = null;
        return shown;
    }
}
