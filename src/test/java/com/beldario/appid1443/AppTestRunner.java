package com.beldario.appid1443;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host with the app's bundled Apache HttpClient: android-all carries a few legacy org.apache.http classes
 * (SSLSocketFactory, SocketFactory...) that Robolectric would take in place of the bundled library's own, which
 * breaks its https scheme. Here all of org.apache.http comes from the class path, as the app packages it.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
