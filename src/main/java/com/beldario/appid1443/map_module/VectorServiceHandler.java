package com.beldario.appid1443.map_module;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Same message codes as the raster handler, sent on to the vector download service.
 */
final class VectorServiceHandler extends Handler {
	final DownloadVectorMapService service;

	public VectorServiceHandler(DownloadVectorMapService sv) {
		this.service = sv;
	}

	public VectorServiceHandler(DownloadVectorMapService sv, Looper looper) {
		super(looper);
		this.service = sv;
	}

	@Override
	public void handleMessage(Message msg) {
		// 6544 runs the download, leaves the foreground and stops with start id arg1; 5465
		// cancels it; 7987 stores the "receiver" Messenger.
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
