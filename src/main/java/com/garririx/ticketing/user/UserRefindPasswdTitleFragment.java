/*
 * An empty BaseFragment subclass that adds no members.
 */
package com.garririx.ticketing.user;

import com.garririx.ticketing.common.BaseFragment;

public class UserRefindPasswdTitleFragment extends BaseFragment {
}
