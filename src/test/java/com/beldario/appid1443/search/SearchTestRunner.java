package com.beldario.appid1443.search;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's Apache HTTP client whole: android-all carries a few framework leftovers of org.apache.http (the old
 * SSLSocketFactory among them) that would shadow the client the app is built with, so that its DefaultHttpClient fails
 * on an https scheme; a device has one consistent copy. This runner takes that package from the app's class path alone.
 */
public class SearchTestRunner extends RobolectricTestRunner {

    public SearchTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
