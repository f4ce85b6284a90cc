/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package payment;

public class PaymentToken {
    private final String token;

    public PaymentToken(String token) {
        this.token = token;
    }
}
