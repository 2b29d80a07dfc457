/*
 * Retrofit Converter that turns any response body into a String and builds no request bodies,
 * since toBody returns null. Both fromBody variants read through fromStream. That method decodes
 * with the platform default charset and ends each line with the platform separator. The two
 * variants differ only in failure: the Converter one wraps an IOException in ConversionException,
 * and the one-argument one returns null.
 */
package com.beldario.appid1443.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {
    static final String LOG_TAG = "StringConverter";

    /**
     * The requested type is ignored; every body comes back as a String, whatever type Retrofit
     * asked for.
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String line = null;
        try {
            line = fromStream(body.in());
            return line;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConversionException(e);
        }
    }

    /**
     * Null here means the read failed, while an empty body gives an empty string, so callers can
     * tell the two apart.
     */
    public String fromBody(TypedInput body) {
        String line = null;
        try {
            Log.d(LOG_TAG, "Point 10");
            line = fromStream(body.in());
        } catch (IOException e) {
        }
        return line;
    }

    // Reads the whole stream, ending every line with the platform line separator
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        // A body of "a\nb" comes back as "a", separator, "b", separator, so a trailing separator
        // is always added and \r\n or \r endings are replaced by the platform one.
        String newLine = System.getProperty("line.separator");
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                out.append(line);
                out.append(newLine);
            }
        } finally {
            // The finally block closes the stream even when readLine throws, so the body is
            // released on both paths.
            in.close();
            reader.close();
        }
        return out.toString();
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }
}
