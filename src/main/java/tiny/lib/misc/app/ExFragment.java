/*
 * Inflates the layout named by the class's InjectLayout in onCreateView and, once the view exists,
 * fills the InjectView fields from it.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that shows the layout its class names with InjectLayout; the fields marked with
 * InjectView are filled when its view is created.
 */
public class ExFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the view is not attached to container here; the fragment manager adds it
        // itself.
        return inflater.inflate(Injector.layout(getActivity(), getClass()), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super; buttons are wired to clicks only if the subclass implements
        // View.OnClickListener.
        Injector.injectViews(this, view);
    }
}
