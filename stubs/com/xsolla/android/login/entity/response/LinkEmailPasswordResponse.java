/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package com.xsolla.android.login.entity.response;

public class LinkEmailPasswordResponse {
}
