/*
 * Timer task that runs repeatedly while a button is held. Each run hands a RepeatRunnable to the
 * fragment's handler, so the value changes off the timer thread.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

/**
 * <p/>
 * Helper classes for realizing autnomotive incrementing
 *
 */
class RepeatTask extends TimerTask
{
    final SewingFreeFragment fragment;

    RepeatTask(final SewingFreeFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        // stopRepeat nulls the handler, so a run racing the cancel posts nothing.
        if ( fragment.handler != null ) {
            fragment.handler.post(new RepeatRunnable(this));
        }
    }
}
