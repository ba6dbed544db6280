package com.mellabex.library;

import android.support.v4.app.Fragment;

/**
 * Base of the library's fragments. It is a support Fragment, so its fragments live in the support
 * FragmentManager of a UbiActivity (getFragmentManager() returns that manager).
 */
public class UbiFragment extends Fragment {

}
