/* Stand-in for the Xsolla sign-in SDK, which is not served here: every sign-in is refused through the error
 * callbacks (HTTP 401 with the SDK's wrong-credentials code), on a thread of its own as the real calls answer. */
package login;

import android.content.Context;

import callbacks.ConfirmationCallback;
import callbacks.DeviceAuthCallback;
import callbacks.DeviceLinkCallback;
import callbacks.EmailStatusCallback;
import callbacks.LinkCallback;
import callbacks.LoginCallback;
import callbacks.RegisterCallback;
import network.ApiException;

public class LoginApi {
    private static final String REFUSAL = "{\"error\":{\"code\":\"003-001\",\"description\":\"Sign-in is not available\"}}";

    private static void refuse(java.util.function.BiConsumer<Throwable, String> onError) {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            onError.accept(new ApiException(401, REFUSAL), "Sign-in is not available");
        }).start();
    }

    public static void init(Context context, SdkConfig config) {
    }

    public static void loginWithEmail(String email, String password, String username, boolean promoAgreement, LoginCallback callback) {
        refuse(callback::onError);
    }

    public static void registerWithEmail(String email, String password, RegisterCallback callback) {
        refuse(callback::onError);
    }

    public static void linkAccount(LinkCallback callback) {
        refuse(callback::onError);
    }

    public static void sendConfirmation(String email, ConfirmationCallback callback) {
        refuse(callback::onError);
    }

    public static void getEmailStatus(EmailStatusCallback callback) {
        refuse(callback::onError);
    }

    public static void authenticateDevice(DeviceAuthCallback callback) {
        refuse(callback::onError);
    }

    public static void linkDeviceAccount(DeviceLinkCallback callback) {
        refuse(callback::onError);
    }

    /**
     * Always false in this stub, since no device link ever succeeds; the SDK answers from the
     * account's real link state.
     */
    public static boolean isDeviceLinked() {
        return false;
    }

    /**
     * Always null in this stub, since no sign-in ever succeeds; the SDK gives the signed-in user's
     * token.
     */
    public static String getAccessToken() {
        return null;
    }
}
