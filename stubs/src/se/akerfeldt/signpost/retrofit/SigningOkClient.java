package se.akerfeldt.signpost.retrofit;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Stand-in for the signpost-retrofit client (not served by any registry here): a Retrofit 1
 * OkHttp client that OAuth-signs each request with the given consumer before sending it.
 */
public class SigningOkClient extends OkClient {
    private final RetrofitHttpOAuthConsumer consumer;

    public SigningOkClient(OkHttpClient client, RetrofitHttpOAuthConsumer consumer) {
        super(client);
        this.consumer = consumer;
    }

    @Override
    public Response execute(Request request) throws IOException {
        try {
            if (request.getBody() == null && (request.getMethod().equals("POST") || request.getMethod().equals("PUT"))) {
                // OkHttp refuses a POST or PUT without a body; the service methods send headers only.
                request = new Request(request.getMethod(), request.getUrl(), request.getHeaders(),
                        new TypedByteArray("text/plain", new byte[0]));
            }
            Request signed = (Request) consumer.sign(request).unwrap();
            return super.execute(signed);
        } catch (OAuthException e) {
            throw new IOException("Signing failed", e);
        }
    }
}
