package com.beldario.appid1443.map_module;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Passes incoming Messenger messages on to the raster download service.
 */
final class RastrServiceHandler extends Handler {
	final DownloadRastrMapService service;

	public RastrServiceHandler(DownloadRastrMapService sv) {
		this.service = sv;
	}

	public RastrServiceHandler(DownloadRastrMapService sv, Looper looper) {
		super(looper);
		this.service = sv;
	}

	@Override
	public void handleMessage(Message msg) {
		// 6544 runs the download and then stops the service, using arg1 as the start id for
		// stopSelf; 5465 cancels it; 7987 keeps the reply Messenger under "receiver".
		if (msg.what == 6544) {
			service.startDownload();
			service.stopForeground(true);
			service.stopSelf(msg.arg1);
		} else if (msg.what == 5465) {
			service.stopDownload();
		} else if (msg.what == 7987) {
			Bundle b = msg.getData();
			service.replyMessenger = (Messenger) b.getParcelable("receiver");
		}
	}
}
