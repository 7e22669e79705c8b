/*
 * Declares BaseFragment, an empty class with no state or behavior.
 */
package com.ralledor.mobile.tracker.base

class BaseFragment {
}
