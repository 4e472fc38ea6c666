/*
 * Timer tick for a held +/- button: posts a SizingRepeatRunnable to the fragment's handler, and
 * posts nothing once stopRepeat has cleared it.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

class SizingRepeatTask extends TimerTask {
    final SizingFragment fragment;

    SizingRepeatTask(SizingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.repeatHandler != null) {
            fragment.repeatHandler.post(new SizingRepeatRunnable(this));
        }
    }
}
