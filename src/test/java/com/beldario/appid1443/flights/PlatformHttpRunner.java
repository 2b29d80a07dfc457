package com.beldario.appid1443.flights;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runtime jar carries a few old Apache HTTP classes (the platform's SSLSocketFactory among them) that
 * a device's legacy library matches and the project's httpclient jar does not: an https request through
 * DefaultHttpClient then fails with IncompatibleClassChangeError in the host only. This runner takes every
 * org.apache.http class from the test class path, where pom.xml puts the httpclient jar before android-all, as the
 * app's https calls through DefaultHttpClient (e.g. the flight clicks, E21) need.
 */
public class PlatformHttpRunner extends RobolectricTestRunner {

    public PlatformHttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class named too makes this configuration unequal to the default one (package lists take no part in
        // its equals), so that Robolectric doesn't hand these tests a sandbox another test class made.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
