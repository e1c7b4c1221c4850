/*
 * Shows a pager with two number-testing tabs, call and SMS, under a styled header. The activity
 * also lets the fragments coordinate through it. A number given to createIntentWithNumber travels
 * as the "number" extra and is read back by getNumber. resetFragments and syncNumberToOthers walk
 * every page of the adapter and act only on fragments that currently exist, casting each to
 * NumberTestFragment.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ActionBarBaseActivity;
import fennevio.apps.blacklist.ui.controls.ViewPagerHeader;
import fennevio.apps.blacklist.ui.fragments.CallTestFragment;
import fennevio.apps.blacklist.ui.fragments.NumberTestFragment;
import fennevio.apps.blacklist.ui.fragments.SmsTestFragment;

import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.TabPagerAdapter;
import tiny.lib.misc.utils.IntentUtils;

@InjectLayout(layout = "R.layout.number_test_activity")
public class NumberTestActivity extends ActionBarBaseActivity {

	@InjectView(id="R.id.pager_header")
	ViewPagerHeader pagerHeader;
	@InjectView(id="R.id.pager")
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.menu_test_number);
        actionBar.setMenu(R.menu.menu_help);

		// The selection colour drives both the active tab text and the tab indicator, and the
		// pager background is reused as the fading-edge colour.
		Resources rsrc = getResources();        
		int pagerBg = rsrc.getColor(R.color.pager_background);
		int inActTextColor = rsrc.getColor(R.color.pager_text_inactive);
		int selectColor = rsrc.getColor(R.color.pick_selected);
		
		pagerHeader.setActiveTextColor(selectColor);
		pagerHeader.setInActiveTextColor(inActTextColor);
		pagerHeader.setTopShadowVisible(false);
		pagerHeader.setFadingEdgeColor(pagerBg);
		pagerHeader.setTabColor(selectColor);
		pagerHeader.setBottomBarVisible(true);
		pagerHeader.setTabVisible(true);

		// Each tab's position is fixed by the order of addPage: CALL is page 0 and SMS is page 1.
		pagerAdapter = new TabPagerAdapter(this, viewPager, pagerHeader);
		viewPager.setAdapter(pagerAdapter);

		pagerAdapter.addPage(CallTestFragment.class, "CALL");
		pagerAdapter.addPage(SmsTestFragment.class, "SMS");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public static Intent createIntent() { return IntentUtils.createIntent(NumberTestActivity.class); }
	
	public static Intent createIntentWithNumber(String number) {
		Intent intent = IntentUtils.createIntent(NumberTestActivity.class);
		// The key "number" must match the one getNumber reads.
		intent.putExtra("number", number);
		return intent;
	}
	
	/**
	 * findFragment can return null for a page whose fragment is not created yet, and such pages
	 * are skipped. The cast assumes every page holds a NumberTestFragment.
	 */
	public void resetFragments() {
		for (int i = 0; i < pagerAdapter.getCount(); ++i) {
			NumberTestFragment frag = (NumberTestFragment)pagerAdapter.findFragment(i);
			if (frag != null)
				frag.reset();
		}
	}
	
	/**
	 * The source fragment is skipped by reference, so the text goes only to the other pages, never
	 * back to the one it came from.
	 */
	public void syncNumberToOthers(NumberTestFragment src, String text) {
		for (int i = 0; i < pagerAdapter.getCount(); ++i) {
			NumberTestFragment frag = (NumberTestFragment)pagerAdapter.findFragment(i);
			if (frag != null && src != frag) 
				frag.setContactTextSilently(text);
		}
	}
	
	public String getNumber() { return getExtraString("number"); }	
}
