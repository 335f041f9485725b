package com.zalterix.app;

public interface FragmentOnBackListener {
    /**
     * @return true when the back press is consumed
     */
    boolean onBackPressed(NVActivity activity);
}
