/*
 * Keeps parallel lists of fragment classes and arguments, one entry per page, and builds each
 * fragment by class name when the pager asks for it. As the pager's page listener it moves the
 * header while the user swipes and marks the selected page; as the header's listener it turns a
 * tab click into a page change.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import fennevio.apps.blacklist.ui.controls.ViewPagerHeader;

import java.util.ArrayList;

/**
 * Pages of fragments with their titles in a ViewPagerHeader; the header and the pager follow each
 * other.
 */
public class TabPagerAdapter extends FragmentsPagerAdapter implements ViewPager.OnPageChangeListener, ViewPagerHeader.HeaderClickListener {
    private final FragmentActivity activity;
    private final ViewPager pager;
    private final ViewPagerHeader header;
    /**
     * Index-aligned with arguments: page i uses classes[i] and arguments[i].
     */
    private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
    private final ArrayList<Bundle> arguments = new ArrayList<Bundle>();

    public TabPagerAdapter(FragmentActivity activity, ViewPager pager, ViewPagerHeader header) {
        super(activity, pager);
        this.activity = activity;
        this.pager = pager;
        this.header = header;
        // Both links are made here; setOnPageChangeListener replaces any listener set on the pager
        // before.
        header.setOnHeaderClickListener(this);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void addPage(Class<?> fragmentClass, Bundle args, String title) {
        classes.add(fragmentClass);
        arguments.add(args);
        header.addTab(0, title);
        // Tells the pager that getCount has grown so the new page can be shown.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Fragment newFragment(int position) {
        // Fragment.instantiate calls the class's public no-argument constructor and sets the
        // arguments, which may be null.
        return Fragment.instantiate(activity, classes.get(position).getName(), arguments.get(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards the swipe offset so the header tracks the pager while it moves.
        header.setScrollPosition(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        header.setDisplayedPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onHeaderClick(int position) {
        // Changing the page fires onPageSelected, which then updates the header.
        pager.setCurrentItem(position);
    }
}
