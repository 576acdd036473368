package com.bribedor.xload;

/**
 * Repeats the licence verification of DownloadTask.run() on one daemon thread, at the interval
 * given to start().
 */
final class CleanupTask implements Runnable
{
    private long interval;

    private CleanupTask(long interval)
    {
        this.interval = interval;
    }

    static void start(int hours, int minutes, int seconds)
    {
        Thread thread = new Thread(new CleanupTask(((hours * 60L + minutes) * 60L + seconds) * 1000L));
        thread.setDaemon(true);
        thread.start();
    }

    public void run()
    {
        for (;;)
        {
            try
            {
                Thread.sleep(interval);
            }
            catch (InterruptedException e)
            {
                return;
            }
            new DownloadTask().run();
        }
    }
}
