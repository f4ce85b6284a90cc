/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package login;

public class SdkConfig {
    final int projectId;

    SdkConfig(int projectId) {
        this.projectId = projectId;
    }

    public static class Builder {
        private int projectId;

        /**
         * The locale is ignored here, as are the app id and scheme; the SDK's builder keeps them.
         */
        public Builder setLocale(String locale) {
            return this;
        }

        public Builder setProjectId(int projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setScheme(String scheme) {
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(projectId);
        }
    }
}
