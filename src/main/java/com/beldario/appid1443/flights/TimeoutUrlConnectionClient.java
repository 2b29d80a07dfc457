/*
 * Retrofit client that opens each HTTP connection through OkHttp's URL factory, so calls use that
 * OkHttpClient's timeouts. The no-argument constructor builds a client with fixed connect and read
 * timeouts; another client can be passed in instead.
 */
package com.beldario.appid1443.flights;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class TimeoutUrlConnectionClient extends UrlConnectionClient {
    private final OkUrlFactory urlFactory;

    public TimeoutUrlConnectionClient() {
        this(createHttpClient());
    }

    public TimeoutUrlConnectionClient(final OkHttpClient client) {
        urlFactory = new OkUrlFactory(client);
    }

    /**
     * Creates the default client with 6-second timeouts.
     */
    private static OkHttpClient createHttpClient() {
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(6000, TimeUnit.MILLISECONDS);
        return client;
    }

    @Override
    protected HttpURLConnection openConnection(final Request request) {
        try {
            return this.urlFactory.open(new URL(request.getUrl()));
        } catch (final Throwable throwable) {
            // sneakyThrow rethrows the original exception unchanged, checked ones such as
            // IOException included; the generic cast is erased, so nothing is wrapped.
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable>RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
