/* Stand-in for the HTTP client's response exception that the sign-in SDK throws: it carries the error body. */
package network;

import io.ktor.utils.io.ByteChannelCtorKt;
import io.ktor.utils.io.ByteReadChannel;

import java.nio.charset.StandardCharsets;

public class ApiException extends Exception {
    private final Response response;

    public ApiException(int status, String body) {
        super("HTTP " + status);
        response = new Response(body);
    }

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public ByteReadChannel getContent() {
            return ByteChannelCtorKt.ByteReadChannel(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
