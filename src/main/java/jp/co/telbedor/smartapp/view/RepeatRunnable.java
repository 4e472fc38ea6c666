/*
 * Runs one hold-repeat tick on the handler's thread, moving the held button's value by five steps.
 */
package jp.co.telbedor.smartapp.view;

class RepeatRunnable implements Runnable
{
    final RepeatTask task;

    RepeatRunnable(final RepeatTask task)
    {
        this.task = task;
    }
    @Override
    public void run()
    {
        task.fragment.adjustValue(5);
    }
}
