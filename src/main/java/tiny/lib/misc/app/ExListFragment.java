/*
 * Chooses between the annotated layout and ListFragment's stock list in onCreateView, then injects
 * the InjectView fields into the created view. Because it implements View.OnClickListener,
 * Injector wires buttons and views marked with click to onClick, which subclasses override.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list fragment that shows the layout its class names with InjectLayout (holding the list
 * android.R.id.list), or the default list without one. The fields marked with InjectView are
 * filled when its view is created; buttons and views marked with click reach onClick.
 */
public class ExListFragment extends ListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layout = Injector.layout(getActivity(), getClass());
        // 0 means the class has no InjectLayout annotation, so the stock list view is used.
        return layout == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.injectViews(this, view);
    }

    @Override
    public void onClick(View v) {
    }

    public View findView(int id) {
        // Valid only once the view exists; before onCreateView, getView returns null.
        return getView().findViewById(id);
    }
}
