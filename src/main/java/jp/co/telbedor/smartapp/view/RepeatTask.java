package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

/**
 * <p/>
 * Helper classes for realizing autnomotive incrementing
 *
 */
class RepeatTask extends TimerTask
{
    final SewingFreeFragment outer;

    RepeatTask(final SewingFreeFragment arg)
    {
        super();
        outer = arg;
    }

    @Override
    public void run()
    {
        // Runs on the Timer thread. A null handler means the repeat was stopped, so nothing is
        // posted.
        if ( outer.handler != null ) {
            outer.handler.post(new RepeatRunnable(this));
        }
    }
}
