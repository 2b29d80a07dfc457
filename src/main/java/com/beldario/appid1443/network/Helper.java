/*
 * Reads a Retrofit response body into a String through StringConverter and logs each step at debug
 * level. The result is null when the response or its body is null, or when a ConversionException
 * is caught. A read failure also gives null, because StringConverter's one-argument fromBody
 * returns null on IOException.
 */
package com.beldario.appid1443.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    public String getMyBodyString(Response response) throws IOException {
        String body = null;
        if (response != null) {
            Log.d(LOG_TAG, "response = " + response);
            try {
                // Never runs; lets the ConversionException handler below compile
                if (false) {
                    throw (ConversionException) null;
                }
                StringConverter stringConverter = new StringConverter();
                Log.d(LOG_TAG, "stringConverter = " + stringConverter);
                TypedInput typedInput = response.getBody();
                Log.d(LOG_TAG, "typedInput = " + typedInput);
                if (typedInput != null) {
                    // The one-argument fromBody reads the body stream to its end and closes it, so
                    // the same TypedInput cannot be read a second time.
                    body = stringConverter.fromBody(typedInput);
                    Log.d(LOG_TAG, "body = " + body);
                }
            } catch (ConversionException e) {
                Log.d(LOG_TAG, "ConversionException");
            }
        }
        return body;
    }
}
