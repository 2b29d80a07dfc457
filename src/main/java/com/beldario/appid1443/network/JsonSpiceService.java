/*
 * RoboSpice service with a file-backed cache. createCacheManager registers an
 * InFileStringObjectPersister so String results can be cached in files for the application.
 * getThreadCount sizes the request pool to three, so up to three requests run at once.
 */
package com.beldario.appid1443.network;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;

public class JsonSpiceService extends SpiceService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new InFileStringObjectPersister(application));
        return cacheManager;
    }

    @Override
    public int getThreadCount() {
        return 3;
    }
}
