package com.tellatra.timer.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

 /**
  * Abstract countdown run on a Handler: it ticks every mCountdownInterval ms until the stop time,
  * then calls onFinish every 500 ms for up to a minute. onTick and onFinish run on the handler's
  * thread.
  */
 public abstract class PausableCountDownTimer {
    private final long mCountdownInterval = 20;

    private static final int MSG_RUN = 2;
    private static final int MSG_PAUSE = 3;

    /**
     * Only run ticks and timePlus write this, and resume restarts from it. A pause between ticks
     * can therefore give back up to one interval of time, or up to 500 ms while finishing.
     */
    long millisLeft;

    /**
     * Zero means the finish phase has not begun. Otherwise it holds the elapsedRealtime of the
     * first finish.
     */
    long	  shockTime = 0;

    private long mMillisInFuture;

    public void setMillisInFuture(long mMillisInFuture) {
        this.mMillisInFuture = mMillisInFuture;
    }
    public PausableCountDownTimer() {

    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Both the remaining and the total time are capped at 24 hours (86,400,000 ms); e.g.
     * 86,000,000 left plus 1,000,000 gives 86,400,000.
     */
    public void timePlus(long timeplus){
       if((millisLeft+timeplus)>24*60*60*1000){
            millisLeft = 24*60*60*1000;
        }else {
           millisLeft += timeplus;
       }

        if((mMillisInFuture+timeplus)>24*60*60*1000){
            mMillisInFuture = 24*60*60*1000;
        }else {
            mMillisInFuture += timeplus;
        }

        // The stop time is rebuilt from the new remainder so a running countdown picks up the
        // extra time on its next tick.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
    }



    /**
     * Restarts from the full mMillisInFuture, not from what was left.
     */
    public void reset() {
        cancel();
        start();
    }
    public final void cancel() {
        shockTime = 0;
        mHandler.removeMessages(MSG_RUN);
        mHandler.removeMessages(MSG_PAUSE);
    }

    public final void resume(){
        // Resuming anchors the stop time to now plus what was left when paused, so paused time is
        // not counted.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
        mHandler.removeMessages(MSG_PAUSE);
        // Sent at the front so the run tick is handled before anything already queued.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_RUN));
    }

    public final void pause(){
        // Removing pending run messages halts ticking; the pause message itself is ignored by the
        // handler.
        mHandler.removeMessages(MSG_RUN);
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_PAUSE));
    }

    private long mStopTimeInFuture;

    public final synchronized PausableCountDownTimer start() {
        cancel();
        shockTime = 0;
        // A zero or negative duration reports finish at once and schedules no ticks.
        if (mMillisInFuture <= 0) {
        	onFinish();
        } else {
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RUN));
        }
        return this;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the timer, so that
     * thread must have one. Ticks are delivered there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Shares the lock with start so state is not changed mid-tick.
            synchronized (PausableCountDownTimer.this) {
                if (msg.what != MSG_RUN){
                    return;
                }
                // Remaining time is recomputed from the absolute stop time each tick, so handler
                // delays never accumulate as drift.
                millisLeft = mStopTimeInFuture- SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    // The first message at or past zero records when the finish began; cancel and
                    // start clear it back to zero.
                    if(shockTime == 0){
                        shockTime = SystemClock.elapsedRealtime();
                    }

                    // keep signalling the finish every 500 ms for up to one minute, then pause
                    if(SystemClock.elapsedRealtime() - shockTime > 60*1000) {
                        // After a minute of repeated finishes the run loop is dropped; resume
                        // can resume it, but millisLeft is still non-positive, so finishing
                        // resumes at once.
                        pause();
                    }else{
                        onFinish();
                        sendMessageDelayed(obtainMessage(MSG_RUN), 500);
                    }
                }else if (millisLeft < mCountdownInterval) {
                    // Under one interval left, wait exactly the remainder so the final check lands
                    // on zero instead of overshooting.
                    sendMessageDelayed(obtainMessage(MSG_RUN), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval
                            - SystemClock.elapsedRealtime();
                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;
                    sendMessageDelayed(obtainMessage(MSG_RUN), delay);
                }
            }
        }
    };

}
