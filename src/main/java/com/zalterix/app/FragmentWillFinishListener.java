/*
 * Declares one callback, willFinish, which receives the NVActivity as its only argument.
 */
package com.zalterix.app;

public interface FragmentWillFinishListener {
    void willFinish(NVActivity activity);
}
