/*
 * Lists installed packages that are below their minimum version codes, one row each, and closes
 * the hosting activity once none remain. onResume reloads the list on every return to the screen,
 * so after the user updates an app from its details page the list shrinks or the screen finishes.
 * Each row opens that package's details page.
 */
package tiny.lib.phone.utils;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.ContextTracker;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.phone.daemon.R;

@InjectLayout(value = "R.layout.versions_warning_fragment")
public class VersionsWarningFragment extends ExFragment {
    //---------------------------------------------------------------------------------------------
    @InjectView(value = "R.id.btnLeft")
    private View btnLeft;
    //---------------------------------------------------------------------------------------------
    @InjectView(value = "R.id.btnRight")
    private View btnRight;
    //---------------------------------------------------------------------------------------------
    @InjectView(value = "R.id.appsList")
    private ViewGroup appsList;
    //---------------------------------------------------------------------------------------------
    private List<PackageInfo> outdatedApps;
    //---------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The left button closes the whole current app through ContextTracker, not just this
        // screen. With back blocked, this is the way out while outdated apps remain.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextTracker.close(ContextTracker.getCurrent());
            }
        });
    }
    //---------------------------------------------------------------------------------------------
    private void populateAppList() {
        // Clearing first keeps a rebuild from adding duplicate rows.
        appsList.removeAllViews();
        if (outdatedApps == null || outdatedApps.isEmpty())
            return;
        LayoutInflater inf = LayoutInflater.from(getActivity());
        for (final PackageInfo info : outdatedApps) {
            View item = inf.inflate(R.layout.warning_app_item, appsList, false);
            ImageView image = (ImageView) item.findViewById(R.id.image);
            // applicationInfo is non-null here, because VersionChecker only lists packages that
            // have one.
            image.setImageDrawable(info.applicationInfo.loadIcon(BackgroundExecutor.getPackageManager()));
            TextView text = (TextView) item.findViewById(R.id.text1);
            text.setText(info.applicationInfo.loadLabel(BackgroundExecutor.getPackageManager()));
            text = (TextView) item.findViewById(R.id.text2);
            text.setText(info.versionName);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the details page for that package name, where the user can update it.
                    IntentUtils.showAppDetails(info.packageName);
                }
            });
            appsList.addView(item);
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        final List<PackageInfo> outdatedApps = VersionChecker.getOutdatedPackages();
        // The rows are rebuilt only on the first load or when the count of outdated packages has
        // changed. getOutdatedPackages returns an empty list rather than null, so the first null
        // test does not fire for it.
        if (outdatedApps == null || this.outdatedApps == null || this.outdatedApps.size() != outdatedApps.size()) {
            this.outdatedApps = outdatedApps;
            populateAppList();
        }
        // An empty list finishes the hosting activity, which is how VersionsActivity closes once
        // every listed package meets its minimum.
        if (this.outdatedApps == null || this.outdatedApps.isEmpty()) {
            getActivity().finish();
        }
    }
    //---------------------------------------------------------------------------------------------
}
