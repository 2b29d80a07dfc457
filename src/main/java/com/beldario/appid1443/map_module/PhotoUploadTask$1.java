package com.beldario.appid1443.map_module;

import com.beldario.appid1443.helper.CustomMultipartEntity;

import java.io.File;

// reports the photo upload progress to the task
	class PhotoUploadTask$1 implements
			com.beldario.appid1443.helper.CustomMultipartEntity$ProgressListener {
		final PhotoUploadTask task;
		final File file;

		PhotoUploadTask$1(PhotoUploadTask uploadtask, File file1) {
			task = uploadtask;
			file = file1;
		}

		@Override
		public void transferred(long num) {
			// Bytes sent divided by the file length, times 100. For example, 512 KB of a 2048 KB
			// file gives 25.
			task.publishUploadProgress(new Integer[] { (int) ((num / (float) file
					.length()) * 100F) });
		}
	}
