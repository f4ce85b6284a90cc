/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package callbacks;

public interface LinkCallback {
    void onError(Throwable throwable, String errorMessage);

    void onSuccess();
}
