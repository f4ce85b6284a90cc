/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package callbacks;

import com.xsolla.android.login.entity.response.LinkEmailPasswordResponse;

public interface LoginCallback {
    void onError(Throwable throwable, String errorMessage);

    void onSuccess(LinkEmailPasswordResponse response);
}
