/*
 * Hosts a tabbed contact picker and returns the chosen entries to the caller. Callers build the
 * launch Intent with createIntent. onCreate reads its flags, and setupPager then adds one
 * ContactsPickerFragment page per source, each with its own picker_type and multi_choice
 * arguments. The nested ContactsPagerAdapter keeps the ViewPager and the ViewPagerHeader tabs in
 * step. The bottom buttons and the back key act on whichever fragment is on the current page, and
 * the fragment can call back into setAddButtonText, updateSelectAllText and finishWithResult.
 */
package fennevio.apps.blacklist.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ActionBarBaseActivity;
import fennevio.apps.blacklist.ui.controls.ViewPagerHeader;
import fennevio.apps.blacklist.ui.fragments.ContactsPickerFragment;

import java.util.ArrayList;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.FragmentsPagerAdapter;
import tiny.lib.misc.utils.StringUtils;

@InjectLayout(layout = "R.layout.contacts_picker")
public class ContactsPickerActivity extends ActionBarBaseActivity
{
    @InjectView(id = "R.id.pager")
    ViewPager viewPager;

    @InjectView(id = "R.id.pager_header")
    ViewPagerHeader pagerHeader;

    @InjectView(id = "R.id.btn_bar")
    private ViewGroup buttonBar;

    @InjectView(id = "R.id.btn_cancel")
    private Button cancelButton;

    @InjectView(id = "R.id.btn_select_all")
    private Button selectAllButton;

    @InjectView(id = "R.id.btn_add")
    private Button addButton;

    private ContactsPagerAdapter pagerAdapter;
    /**
     * These defaults apply when the activity is started without an Intent, giving multi choice
     * with the special tab shown.
     */
    private boolean singleChoice = false;
    private boolean showSpecials = true;

    /**
     * Sets only multi_choice, so show_specials and EXTRA_SHOW_GROUPS are absent and both fall back
     * to true when they are read.
     */
    public static Intent createIntent(Context context, boolean multiChoice)
    {
        final Intent res = new Intent(context, BackgroundExecutor.resolveClass(ContactsPickerActivity.class));
        res.putExtra("multi_choice", multiChoice);
        return res;
    }

    public static Intent createIntent(Context context, boolean multiChoice, boolean showSpecials, boolean showGroups)
    {
        final Intent res = new Intent(context, BackgroundExecutor.resolveClass(ContactsPickerActivity.class));
        res.putExtra("multi_choice", multiChoice);
        res.putExtra("show_specials", showSpecials);
        res.putExtra("EXTRA_SHOW_GROUPS", showGroups);
        return res;
    }

    /**
     * readIntentExtras must run before the title, the button bar and setupPager, because all three
     * depend on singleChoice and showSpecials.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionBar.setTitleVisible(false);
        actionBar.setBackButtonVisible(false);
        actionBar.setMenu(R.menu.menu_help);
        readIntentExtras(getIntent());
        actionBar.setTitle(singleChoice ? R.string.add_number : R.string.add_numbers);
        // In single choice there are no Add or Select all buttons, so the fragment has to finish
        // the pick by itself.
        buttonBar.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
        setupPager();
    }

    public void setAddButtonText(CharSequence text)
    {
        addButton.setText(text);
    }

    public void updateSelectAllText(boolean selectAll)
    {
        if (selectAll) selectAllButton.setText(R.string.select_none);
        else selectAllButton.setText(R.string.select_all);
    }

    /**
     * Lets a fragment hand its selection back as the activity result and close the picker.
     */
    public void finishWithResult(Intent data)
    {
        setResult(RESULT_OK, data);
        finish();
    }

    private void setupPager()
    {
        setupPagerHeader();
        pagerAdapter = new ContactsPagerAdapter(this, viewPager, pagerHeader);
        viewPager.setAdapter(pagerAdapter);

        // Each page gets its own Bundle because a Bundle passed to a fragment becomes that
        // fragment's arguments, and sharing one would share later changes.
        Bundle args = new Bundle();

        // picker types: 4 special, 1 people, 3 call logs, 2 groups
        if (showSpecials)
        {
            args.putBoolean("multi_choice", !singleChoice);
            args.putInt("picker_type", 4);
            pagerAdapter.addPage(ContactsPickerFragment.class, args, getString(R.string.special).toUpperCase());
        }

        args = new Bundle();
        args.putBoolean("multi_choice", !singleChoice);
        args.putInt("picker_type", 1);
        pagerAdapter.addPage(ContactsPickerFragment.class, args, getString(R.string.people).toUpperCase());

        args = new Bundle();
        args.putBoolean("multi_choice", !singleChoice);
        args.putInt("picker_type", 3);
        pagerAdapter.addPage(ContactsPickerFragment.class, args, getString(R.string.logs).toUpperCase());

        args = new Bundle();
        args.putBoolean("multi_choice", !singleChoice);
        // The groups Bundle is built even when the groups tab is then skipped.
        args.putInt("picker_type", 2);

        // add group tab
        if (getBooleanExtra("EXTRA_SHOW_GROUPS", true)) pagerAdapter.addPage(ContactsPickerFragment.class, args, getString(R.string.groups).toUpperCase());

        // select the page
        viewPager.setCurrentItem(showSpecials ? 1 : 0);
    }

    private void setupPagerHeader()
    {
        final Resources resources = getResources();
        final int headerBackground = resources.getColor(R.color.pager_background);
        final int inactiveText = resources.getColor(R.color.pager_text_inactive);
        final int activeText = resources.getColor(R.color.pick_selected);

        pagerHeader.setActiveTextColor(activeText);
        pagerHeader.setInActiveTextColor(inactiveText);
        pagerHeader.setTopShadowVisible(false);
        pagerHeader.setFadingEdgeColor(headerBackground);
        pagerHeader.setTabColor(activeText);
        pagerHeader.setBottomBarVisible(true);
        pagerHeader.setTabVisible(true);
    }

    private void readIntentExtras(Intent intent)
    {
        if (intent != null)
        {
            // The extra is inverted, so a missing multi_choice gives multi choice and singleChoice
            // stays false.
            singleChoice = !intent.getBooleanExtra("multi_choice", true);
            showSpecials = intent.getBooleanExtra("show_specials", true);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The fragment at the current position may not exist yet, so each branch except Cancel
        // checks it for null.
        ContactsPickerFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
        switch (v.getId())
        {
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_add:
                if (fragment != null) fragment.finishWithResult();
                break;
            case R.id.btn_select_all:
                if (fragment != null) fragment.toggleSelectAll();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            ContactsPickerFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

            // Back first clears an active search on the current page. Only a page with no search
            // text lets the activity close.
            if (fragment != null && !StringUtils.isEmpty(fragment.getSearchText())) fragment.filterBy("");
            else super.onBackPressed();
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so the back press then does nothing instead of
            // crashing.
            AppLog.error("CPA.onBackPressed()", e);
        }
    }

    /**
     * Acts as the pager's adapter and also as the listener for both the pager and the header. It
     * forwards scroll and selection to the header, and header clicks to the pager.
     */
    public static class ContactsPagerAdapter
            extends FragmentsPagerAdapter implements ViewPager.OnPageChangeListener,
            ViewPagerHeader.HeaderClickListener
    {
        private final ContactsPickerActivity activity;
        private final ViewPager viewPager;
        private final ViewPagerHeader pagerHeader;
        private final ArrayList<PageEntry> pages = new ArrayList<PageEntry>();
        /**
         * Holds the last page the pager settled on, so work in onPageScrollStateChanged runs only
         * on a real page change.
         */
        private int currentPage = 0;

        public ContactsPagerAdapter(ContactsPickerActivity activity, ViewPager pager, ViewPagerHeader pagerHeader)
        {
            super(activity, pager);
            this.activity = activity;
            this.viewPager = pager;
            this.pagerHeader = pagerHeader;
            // Registering itself here means the adapter takes over any page-change or header-click
            // listener set before it.
            pagerHeader.setOnHeaderClickListener(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        @Override
        public void addPage(Class<?> clz, String title)
        {
            addPage(clz, null, title);
        }

        @Override
        public void addPage(Class<?> clz, Bundle args, String title)
        {
            final PageEntry info = new PageEntry(clz, args);
            pages.add(info);
            pagerHeader.addTab(0, title);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }

        public ContactsPickerFragment createFragment(int position)
        {
            final PageEntry info = pages.get(position);
            // The cast means every page class must be a ContactsPickerFragment, or creating its
            // fragment throws ClassCastException.
            return (ContactsPickerFragment) Fragment.instantiate(activity, info.fragmentClass.getName(), info.arguments);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            pagerHeader.setScrollPosition(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position)
        {
            pagerHeader.setDisplayedPage(position);
        }

        public ContactsPickerFragment getFragment(int position)
        {
            // Calls super.findFragment directly because this class's own findFragment override
            // delegates back here, and calling it would recurse.
            return (ContactsPickerFragment) super.findFragment(position);
        }

        @Override
        public void onHeaderLongClick(int position)
        {

        }

        @Override
        public void onHeaderClick(int position)
        {
            viewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            // Once the pager has settled on a new page, that page's selection is cleared and its
            // title refreshed.
            if (state == ViewPager.SCROLL_STATE_IDLE && currentPage != viewPager.getCurrentItem())
            {
                if (getFragment(viewPager.getCurrentItem()) != null)
                {
                    getFragment(viewPager.getCurrentItem()).clearSelection();
                    getFragment(viewPager.getCurrentItem()).updateTitle();
                }
                // This is updated even when no fragment exists yet for the page, so the clear is
                // not retried for that page.
                currentPage = viewPager.getCurrentItem();
            }
        }

        static final class PageEntry
        {
            private final Class<?> fragmentClass;
            private final Bundle arguments;

            PageEntry(Class<?> clz, Bundle args)
            {
                this.fragmentClass = clz;
                this.arguments = args;
            }
        }

        /**
         * Used by the base adapter when it needs a page, and routes to createFragment.
         */
        @Override
        public Fragment newFragment(int i)
        {
            return createFragment(i);
        }

        @Override
        public Fragment findFragment(int position)
        {
            return getFragment(position);
        }
    }
}
