/*
 * Serves as the launch screen: the dashboard of DashboardActivity, with its two overrides keeping
 * the action bar visible and turning the content ad area on.
 */
package com.mivorio.dev897117.app1027671;

/**
 * The launcher: the dashboard with its action bar and the content ad area.
 */
public class MainActivity extends DashboardActivity
{
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean showContentAd() {
        return true;
    }
}
