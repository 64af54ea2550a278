/*
 * Runs one piece of work on an AsyncTask background thread and, after it returns, a second piece
 * on the main thread through onPostExecute. run stores both works in fields and then starts a new
 * MyTask, which copies them when it is created. The protected hooks run each work only when it is
 * not null, and subclasses can override them. stop cancels only the task started last.
 */
package com.telrovik.talent.utils;

import android.os.AsyncTask;

public class ThreadDispatcher {

    private ThreadWork mBackgroundWork;
    private ThreadWork mMainThreadWork;

    public void run(ThreadWork backgroundWork, ThreadWork mainThreadWork) {
        mBackgroundWork = backgroundWork;
        mMainThreadWork = mainThreadWork;
        doMyTask();
    }

    /**
     * Replaces myTask on each call, so an earlier task keeps running but stop can no longer reach
     * it.
     */
    protected void doMyTask() {
        myTask = new MyTask();
        myTask.execute();
    }

    protected class MyTask extends AsyncTask<Void, Void, Void> {

        // Each task keeps the work of the call that started it.
        private final ThreadWork mBackgroundWork = ThreadDispatcher.this.mBackgroundWork;
        private final ThreadWork mMainThreadWork = ThreadDispatcher.this.mMainThreadWork;

        @Override
        protected Void doInBackground(Void... params) {

            doMyTaskInBackground(mBackgroundWork);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            doMyTaskDone(mMainThreadWork);
        }
    }

    protected void doMyTaskInBackground(ThreadWork backgroundWork) {

        if (null != backgroundWork) {
            backgroundWork.run();
        }
    }

    protected void doMyTaskDone(ThreadWork mainThreadWork) {

        if (null != mainThreadWork) {
            mainThreadWork.run();
        }
    }

    /**
     * cancel(true) may interrupt the background thread. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so the main-thread work is then skipped.
     */
    public void stop() {

        if (null != myTask) {
            myTask.cancel(true);
        }
    }

    public interface ThreadWork {

        public void run();
    }

    /**
     * Null until the first run, and stop does nothing while it is null.
     */
    private MyTask myTask;
}
