/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package callbacks;

public interface EmailStatusCallback {
    void onError(Throwable throwable, String errorMessage);

    void onSuccess(String email);
}
