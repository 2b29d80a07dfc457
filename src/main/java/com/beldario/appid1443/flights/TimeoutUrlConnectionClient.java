package com.beldario.appid1443.flights;

import com.b.a.ad;
import com.b.a.ae;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * Routes each request through a connection factory built over the given client, so every
 * connection gets that client's settings.
 */
public class TimeoutUrlConnectionClient extends UrlConnectionClient {
    private final ae urlFactory;

    public TimeoutUrlConnectionClient() {
        this(createHttpClient());
    }

    public TimeoutUrlConnectionClient(final ad client) {
        urlFactory = new ae(client);
    }

    /**
     * Creates the default client with 6-second timeouts.
     */
    private static ad createHttpClient() {
        final ad client = new ad();
        client.a(6000, TimeUnit.MILLISECONDS);
        client.b(6000, TimeUnit.MILLISECONDS);
        return client;
    }

    @Override
    protected HttpURLConnection openConnection(final Request request) {
        try {
            return this.urlFactory.a(new URL(request.getUrl()));
        } catch (final Throwable throwable) {
            // Rethrows checked exceptions such as a malformed URL unchanged, since the overridden
            // method declares no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The unchecked cast lets a checked exception leave without being declared; the return type
     * only lets callers write "throw".
     */
    private static <T extends Throwable>RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
