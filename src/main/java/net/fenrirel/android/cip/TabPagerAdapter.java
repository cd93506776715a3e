package net.fenrirel.android.cip;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the main screen: InitialFragment while no config.xml exists, HomeFragment once one
 * does. Each mode has one page, so the hidden tab bar holds a single tab. SafeMove creates a new
 * adapter when the mode changes and otherwise asks for a refresh of the shown page.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final boolean hasConfigXml;
    private Fragment page;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager, boolean hasConfigXml) {
        // Both fragments refresh only after setUserVisibleHint(true), so the hint must be sent.
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.hasConfigXml = hasConfigXml;
    }

    @Override
    public Fragment getItem(int position) {
        if (hasConfigXml) {
            return new HomeFragment();
        }
        return new InitialFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a restore this is the fragment manager's instance, not one from getItem.
        page = (Fragment) super.instantiateItem(container, position);
        return page;
    }

    public boolean isModeChanged(boolean hasConfigXml) {
        return this.hasConfigXml != hasConfigXml;
    }

    public void refreshFragment(int position) {
        if (position != 0 || page == null) {
            return;
        }
        if (page instanceof HomeFragment) {
            ((HomeFragment) page).scheduleUpdate();
        } else if (page instanceof InitialFragment) {
            ((InitialFragment) page).scheduleUpdate();
        }
    }
}
