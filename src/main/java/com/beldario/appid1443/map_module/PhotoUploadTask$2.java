package com.beldario.appid1443.map_module;

/**
 * Timer that aborts the upload request after 15 seconds unless it has finished.
 */
class PhotoUploadTask$2 extends Thread
{

    public void run()
    {
        try
        {
            sleep(15000L);
        }
        catch (InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        finally
        {
            // abort the request if the upload has not finished after 15 seconds
            if (!task.uploadDone)
                task.request.abort();
        }
    }

    PhotoUploadTask$2(PhotoUploadTask photouploadtask)
    {
        task = photouploadtask;
    }

    final PhotoUploadTask task;
}
