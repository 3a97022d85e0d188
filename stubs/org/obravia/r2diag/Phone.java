/*
 * Stand-in for the phone; not part of the app. It boots the device stand-ins, installs the app as
 * signed by a certificate, launches the manifest's launcher activity under Robolectric, prints the
 * screen, and reads one command a line from standard input until its end or "quit":
 *   tap N    taps button N (1 to 5, top to bottom); a disabled button ignores it
 *   touch    touches the fingerprint sensor with the enrolled finger
 *   reject   touches it with an unknown finger
 *   cancel   presses the open prompt's Cancel button
 *   paste    prints what the clipboard holds
 */
package org.obravia.r2diag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(screen(activity));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            Runnable action;
            if (words[0].equals("tap") && words.length == 2 && words[1].matches("[1-5]")) {
                action = () -> tap(activity, Integer.parseInt(words[1]));
            } else if (words[0].equals("paste")) {
                action = () -> System.out.println("CLIPBOARD:\n" + paste(activity));
            } else if (words[0].matches("touch|reject|cancel") && FingerprintSensorStub.openPrompt() == null) {
                action = () -> System.out.println("No prompt is showing.");
            } else if (words[0].equals("touch")) {
                action = FingerprintSensorStub::touch;
            } else if (words[0].equals("reject")) {
                action = FingerprintSensorStub::reject;
            } else if (words[0].equals("cancel")) {
                action = FingerprintSensorStub::cancel;
            } else {
                System.out.println("Commands: tap N, touch, reject, cancel, paste, quit");
                continue;
            }
            System.out.println(step(activity, action));
        }
    }

    /** One command: the action, then the main looper runs, then the new screen. */
    static String step(Activity activity, Runnable action) {
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        return screen(activity);
    }

    /**
     * What the device does at boot, then a launch from the launcher: the keystore provider, an
     * enrolled strong fingerprint, the app signed by a certificate, and the manifest's launcher
     * activity through its whole start-up.
     */
    static Activity boot() throws Exception {
        Security.addProvider(new KeyStoreStub());
        Context context = RuntimeEnvironment.getApplication();
        BiometricManager biometrics = context.getSystemService(BiometricManager.class);
        ShadowBiometricManager sensor = Shadow.extract(biometrics);
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        KeyPair signer = KeyStoreStub.newP256KeyPair();
        PackageInfo installed = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[] {new Signature(KeyStoreStub.certificate(
                "CN=App signer", signer.getPublic(), "CN=App signer", signer.getPrivate(), null).getEncoded())});

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    /** A finger on button n, counted from 1 at the top. */
    static void tap(Activity activity, int n) {
        Button button = buttons(activity).get(n - 1);
        if (button.isEnabled()) button.performClick();
    }

    static String paste(Activity activity) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    static List<Button> buttons(Activity activity) {
        List<Button> buttons = new ArrayList<>();
        for (TextView view : texts(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            if (view instanceof Button) buttons.add((Button) view);
        }
        return buttons;
    }

    /** The title, the numbered buttons, the report, and the open prompt if there is one. */
    static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder("==========\n");
        int n = 0;
        for (TextView view : texts(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            if (view instanceof Button) {
                screen.append('[').append(++n).append("] ").append(view.getText())
                        .append(view.isEnabled() ? "" : " (disabled)").append('\n');
            } else {
                screen.append(view.getText()).append('\n');
            }
        }
        BiometricPrompt prompt = FingerprintSensorStub.openPrompt();
        if (prompt != null) {
            screen.append(">> PROMPT: ").append(prompt.getTitle()).append(" - ").append(prompt.getSubtitle())
                    .append(" [touch | reject | cancel]\n");
        }
        return screen.toString();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
