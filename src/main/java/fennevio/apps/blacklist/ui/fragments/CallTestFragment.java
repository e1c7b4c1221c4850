/*
 * Runs the call number test by passing the contact field's text to loadEntries; calls have no
 * extra input to clear.
 */
package fennevio.apps.blacklist.ui.fragments;

import fennevio.apps.blacklist.R;

import tiny.lib.misc.annotations.InjectLayout;

/**
 * Number test screen for calls.
 */
@InjectLayout(resId = R.layout.call_test_fragment)
public class CallTestFragment extends NumberTestFragment
{
    @Override
    protected void runTest()
    {
        loadEntries(contactEdit.getText().toString());
    }

    @Override
    protected void clearExtraInput()
    {
    }
}
