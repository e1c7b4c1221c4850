/*
 * Checks each permission and, only if some are missing, adds a view-less RequestFragment that asks
 * the system and reports the combined answer. subscribe answers at once with true when nothing is
 * missing; otherwise the fragment answers later, after the user's choice. subscribe reads the list
 * stored by request, so without request the list is empty and the result is true.
 */
package permissions.request.runtime;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import reactive.callbacks.functions.ResultCallback;

/**
 * Asks for runtime permissions: new PermissionRequester(activity).request(...).subscribe(onResult,
 * onError). onResult gets true when all of them are granted; an error goes to onError.
 */
public class PermissionRequester {
    private final Activity activity;
    private String[] permissions = new String[0];

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequester request(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void subscribe(ResultCallback<Boolean> onResult, ResultCallback<Throwable> onError) {
        try {
            ArrayList<String> missing = new ArrayList<String>();
            for (String permission : permissions) {
                // Duplicates are asked for once.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission))
                    missing.add(permission);
            }
            if (missing.isEmpty()) {
                onResult.call(true);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = missing.toArray(new String[missing.size()]);
            fragment.onResult = onResult;
            // The commit runs later, so the fragment's fields are set before it and the request
            // starts when the fragment is created.
            activity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.class.getName()).commit();
        } catch (Exception e) {
            // Only failures inside subscribe reach onError; the fragment's later steps don't.
            onError.call(e);
        }
    }

    /**
     * A fragment without a view that asks for the permissions and receives the answer.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        ResultCallback<Boolean> onResult;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps permissions and onResult, which live only in fields,
            // across a configuration change.
            setRetainInstance(true);
            // A fragment restored from saved state doesn't ask again.
            if (savedInstanceState == null)
                requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result, as when the request is cancelled, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            // The fragment removes itself before reporting, so a later request adds a fresh one.
            getFragmentManager().beginTransaction().remove(this).commit();
            onResult.call(granted);
        }
    }
}
