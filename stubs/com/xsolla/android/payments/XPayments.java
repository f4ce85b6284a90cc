/* Stand-in for the Xsolla payments SDK, which is not served here: its intent opens no pay station and gives
 * back no invoice, so a payment always ends unpaid. */
package com.xsolla.android.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import payment.PaymentToken;

public class XPayments {

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {
        private final Context context;

        IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(PaymentToken token) {
            return this;
        }

        public IntentBuilder isSandbox(boolean sandbox) {
            return this;
        }

        public IntentBuilder setRedirectUriHost(String host) {
            return this;
        }

        public IntentBuilder setRedirectUriScheme(String scheme) {
            return this;
        }

        /**
         * Ignores the token, sandbox and redirect settings and gives a bare ACTION_VIEW intent,
         * where the SDK's builder opens its pay station with them.
         */
        public Intent build() {
            return new Intent(Intent.ACTION_VIEW);
        }
    }

    public static class Result implements Parcelable {
        private final String invoiceId;

        public Result(String invoiceId) {
            this.invoiceId = invoiceId;
        }

        public String getInvoiceId() {
            return invoiceId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(invoiceId);
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel source) {
                return new Result(source.readString());
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}
