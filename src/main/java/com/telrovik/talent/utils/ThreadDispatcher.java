package com.telrovik.talent.utils;

import android.os.AsyncTask;

/**
 * Runs one piece of work on an AsyncTask background thread, then another on the main thread once
 * the first finishes.
 */
public class ThreadDispatcher {

    private ThreadWork mBackgroundWork;
    private ThreadWork mMainThreadWork;

    /**
     * Either argument may be null, and that step is then skipped. Each call replaces the stored
     * work and starts a new task, and stop only reaches the latest one.
     */
    public void run(ThreadWork backgroundWork, ThreadWork mainThreadWork) {
        mBackgroundWork = backgroundWork;
        mMainThreadWork = mainThreadWork;
        doMyTask();
    }

    protected void doMyTask() {
        myTask = new MyTask();
        myTask.execute();
    }

    protected class MyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            doMyTaskInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            doMyTaskDone();
        }
    }

    protected void doMyTaskInBackground() {

        if (null != mBackgroundWork) {
            mBackgroundWork.run();
        }
    }

    protected void doMyTaskDone() {

        if (null != mMainThreadWork) {
            mMainThreadWork.run();
        }
    }

    /**
     * cancel(true) may interrupt the background work. A cancelled AsyncTask skips onPostExecute,
     * so the main-thread work does not run.
     */
    public void stop() {

        if (null != myTask) {
            myTask.cancel(true);
        }
    }

    public interface ThreadWork {

        public void run();
    }

    private MyTask myTask;
}
