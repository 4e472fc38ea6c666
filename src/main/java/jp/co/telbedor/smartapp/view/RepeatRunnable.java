package jp.co.telbedor.smartapp.view;

class RepeatRunnable implements Runnable
{
    final RepeatTask task;

    RepeatRunnable(final RepeatTask arg)
    {
        task = arg;
    }
    @Override
    public void run()
    {
        // Each repeat tick moves the value five steps at once.
        task.outer.adjustValue(5);
    }
}
