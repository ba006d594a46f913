package se.akerfeldt.signpost.retrofit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.mime.TypedOutput;

/**
 * Stand-in for the signpost-retrofit consumer (not served by any registry here): an OAuth 1
 * consumer that signs Retrofit 1 requests. Retrofit requests are immutable, so the signed request
 * is a new one, taken from {@link HttpRequest#unwrap()}.
 */
public class RetrofitHttpOAuthConsumer extends AbstractOAuthConsumer {

    public RetrofitHttpOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        return new RequestAdapter((Request) request);
    }

    static class RequestAdapter implements HttpRequest {
        private final Request request;
        private String url;
        private final List<Header> headers;

        RequestAdapter(Request request) {
            this.request = request;
            this.url = request.getUrl();
            this.headers = new ArrayList<Header>(request.getHeaders());
        }

        @Override
        public String getMethod() {
            return request.getMethod();
        }

        @Override
        public String getRequestUrl() {
            return url;
        }

        @Override
        public void setRequestUrl(String url) {
            this.url = url;
        }

        @Override
        public void setHeader(String name, String value) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i).getName().equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
            headers.add(new Header(name, value));
        }

        @Override
        public String getHeader(String name) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        @Override
        public Map<String, String> getAllHeaders() {
            Map<String, String> map = new HashMap<String, String>();
            for (Header header : headers) {
                map.put(header.getName(), header.getValue());
            }
            return map;
        }

        @Override
        public InputStream getMessagePayload() throws IOException {
            TypedOutput body = request.getBody();
            if (body == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public String getContentType() {
            TypedOutput body = request.getBody();
            return body == null ? getHeader("Content-Type") : body.mimeType();
        }

        @Override
        public Object unwrap() {
            return new Request(request.getMethod(), url, headers, request.getBody());
        }
    }
}
