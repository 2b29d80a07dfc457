package com.beldario.appid1443.cart;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's HttpClient, whole. Robolectric's android-all carries old copies of a few org.apache.http classes
 * (conn.ssl, conn.scheme, params) that shadow those of the Apache HttpClient the app is built with, so an https request
 * through the app's DefaultHttpClient mixes the two and fails (IncompatibleClassChangeError), which a device's own
 * HttpClient doesn't. This runner takes all of org.apache.http from the test class path (where the pom puts
 * httpclient before android-all), as one library.
 */
public class ApacheHttpRunner extends RobolectricTestRunner {

    public ApacheHttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
