/*
 * Keeps the fragment manager and the pager so that fragments created by FragmentPagerAdapter can
 * be found again by position. getItem hands the call to the subclass's newFragment, which the
 * framework calls only when the manager holds no fragment for that position. Subclasses implement
 * addPage; the two-argument form passes null args.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Pager of fragments: newFragment creates a page's fragment the first time it is shown, and
 * findFragment returns the live one.
 */
public abstract class FragmentsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The same manager the superclass uses, kept for findFragment.
     */
    private final FragmentManager fragmentManager;
    /**
     * Only its id is used, to rebuild the tag: pager id 5 and position 2 give
     * "android:switcher:5:2".
     */
    private final ViewPager pager;

    public FragmentsPagerAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.fragmentManager = activity.getSupportFragmentManager();
        this.pager = pager;
    }

    public void addPage(Class<?> fragmentClass, String title) {
        addPage(fragmentClass, null, title);
    }

    public abstract void addPage(Class<?> fragmentClass, Bundle args, String title);

    public abstract Fragment newFragment(int position);

    @Override
    public Fragment getItem(int position) {
        // A fragment restored by the manager is reused instead, so state is not carried over by
        // calling newFragment a second time.
        return newFragment(position);
    }

    /**
     * The page's fragment, or null while it has not been created.
     */
    public Fragment findFragment(int position) {
        // the tag FragmentPagerAdapter gives the fragments it adds
        return fragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }
}
