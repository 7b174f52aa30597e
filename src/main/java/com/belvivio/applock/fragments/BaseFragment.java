/*
 * Base fragment that only forwards onCreate, giving the app's fragments a common parent.
 */
package com.belvivio.applock.fragments;

import android.app.Fragment;
import android.os.Bundle;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
