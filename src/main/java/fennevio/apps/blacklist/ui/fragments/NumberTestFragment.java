/*
 * Shared base for the number-test screens. The user types a number or picks one from contacts, and
 * a test builds one ActionChainBuilder per stored profile, runs every chain on a worker thread and
 * shows the results with the active profile first. Contacts are read on a worker started from
 * onViewCreated and handed to the autocomplete field once ready. Each edit of the field is passed
 * to the host activity so sibling fragments can mirror it, while setContactTextSilently writes
 * incoming text without echoing it back. Subclasses supply runTest and clearExtraInput, and the
 * host must be a NumberTestActivity because several methods cast to it.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.ContactsPickerActivity;
import fennevio.apps.blacklist.ui.NumberTestActivity;
import fennevio.apps.blacklist.ui.controls.NumberTestView;
import fennevio.apps.blacklist.ui.renderers.ContactRenderer;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.chains.ActionChainBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.adapter.ItemRenderers;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.ThreadUtils;

/**
 * It implements TextWatcher so its own afterTextChanged syncs the field, and Runnable so the
 * fragment itself can be given to ThreadUtils.runInBackground to load contacts.
 */
public abstract class NumberTestFragment extends ExListFragment implements TextWatcher, Runnable {

    @InjectView(id = "R.id.btn_test")
    Button testBtn;

    @InjectView(id = "R.id.btn_clear")
    Button clearBtn;

    @InjectView(id = "R.id.btn_select_source")
    Button pickContactBtn;

    @InjectView(id = "R.id.ed_contact")
    AutoCompleteTextView contactEdit;

    /**
     * Built by loadContacts on the worker thread, so it stays null until that load finishes. The
     * item-click listener and onActivityResult both read it.
     */
    protected ItemListAdapter<NumberEntry> listAdapter;
    protected ItemListAdapter<NumberEntry> emptyAdapter;
    /**
     * Holds one builder per profile. It is created empty in onViewCreated, filled by updateResults
     * and cleared by reset.
     */
    protected ItemListAdapter<ActionChainBuilder> testAdapter;

    /**
     * Set in onViewCreated, so it stays null if the view was created without an activity.
     */
    protected InputMethodManager imm;

    /**
     * Assigned in onViewCreated before the worker thread starts, so loadContacts always finds it
     * set when it builds listAdapter.
     */
    private ContactRenderer renderer;

    /**
     * The request code passed to the picker, 65281, is the one onActivityResult matches.
     * super.onClick runs for every view, including the three handled here.
     */
    @Override
    public void onClick(View v) {
        if (v == testBtn)
            runTest();
        else if (v == clearBtn)
            clearNumberTest();
        else if (v == pickContactBtn)
            startActivityForResult(ContactsPickerActivity.createIntent(
                    getActivity(),
                    false,
                    false,
                    false
            ), 65281);

        super.onClick(v);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // Only the contact picker's result is handled here. Only the first picked entry is
            // used, and pickedTypes is checked for presence but not read further.
            case 65281:
                if (resultCode == Activity.RESULT_OK) {

                    final String[] pickedEntries = data.getStringArrayExtra("picked_entries");
                    final int[] pickedTypes = data.getIntArrayExtra("picked_types");

                    if (pickedTypes != null && pickedEntries != null && pickedEntries.length > 0 && pickedTypes.length > 0) {
                        // emptyAdapter was built with a null item list, so setting the text
                        // while it is attached keeps the contact list from filtering against the
                        // picked value. listAdapter is put back afterwards. The text watcher stays
                        // attached, so the number is still synced.
                        contactEdit.setAdapter(emptyAdapter);
                        contactEdit.setText(pickedEntries[0]);
                        contactEdit.setAdapter(listAdapter);
                    }
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the ThreadUtils worker started at the end of onViewCreated.
     */
    @Override
    public void run() {
        loadContacts();
    }

    private void clearNumberTest() {
        ((NumberTestActivity) getActivity()).resetFragments();
    }

    protected void syncNumber(final String number) {
        ((NumberTestActivity) getActivity()).syncNumberToOthers(this, number);
    }

    /**
     * setText goes through the attached watcher, so the cleared text is also passed on through
     * syncNumber. The subclass input is cleared last.
     */
    public void reset() {
        contactEdit.setText("");
        testAdapter.clearItems();

        clearExtraInput();
    }

    /**
     * The watcher is detached while writing, so text pushed in from another fragment is not sent
     * back out through syncNumber.
     */
    public void setContactTextSilently(String text) {
        contactEdit.removeTextChangedListener(this);
        contactEdit.setText(text);
        contactEdit.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than s. Both hold the same content at this point.
        syncNumber(contactEdit.getText().toString());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning here leaves imm and the adapters null.
        if (getActivity() == null)
            return;

        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        contactEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen entry as the field's tag, moves the cursor to the end and
                // hides the keyboard.
                final NumberEntry entry = listAdapter.getItem(i);

                contactEdit.setTag(entry);
                contactEdit.setSelection(contactEdit.getText().length());
                imm.hideSoftInputFromWindow(contactEdit.getWindowToken(), 0);
            }
        });

        // The watcher is attached before setContactTextSilently runs below, because that method
        // removes it and adds it again.
        contactEdit.addTextChangedListener(this);
        emptyAdapter = new ItemListAdapter<NumberEntry>(getActivity(), null, 2, new ContactRenderer());
        testAdapter = new ItemListAdapter<ActionChainBuilder>(getActivity(), null, 1, new TestProfileAdapter());
        getListView().setAdapter(testAdapter);
        renderer = new ContactRenderer();

        // A number passed to the host activity fills the field without syncing and is tested at
        // once. An empty number leaves the field blank and runs no test.
        String number = ((NumberTestActivity) getActivity()).getNumber();
        if (!StringUtils.isEmpty(number)) {
            setContactTextSilently(number);
            runTest();
        }

        // Starts run(), which calls loadContacts off the main thread.
        ThreadUtils.runInBackground(this);
    }

    /**
     * Reads the contacts into a list, wraps it with the shared renderer, then posts the adapter
     * assignment to the field through BackgroundExecutor.
     */
    private void loadContacts() {
        ArrayList<NumberEntry> l = new ArrayList<NumberEntry>();
        LogUtils.fillContacts(l);

        listAdapter = new ItemListAdapter<NumberEntry>(getActivity(), l, 2, renderer);

        BackgroundExecutor.post(new Runnable() {

            @Override
            public void run() {
                contactEdit.setAdapter(listAdapter);
            }

        });
    }

    /**
     * Clears the old results at once, then sorts the list in place and runs every chain on a
     * worker. The same sorted list is then posted to testAdapter, and its first row is checked.
     */
    private void updateResults(final List<ActionChainBuilder> chains) {
        imm.hideSoftInputFromWindow(contactEdit.getWindowToken(), 0);
        testAdapter.clearItems();

        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                final int activeProfileId = AppSettings.getActiveProfileId();
                // the active profile goes to the top of the list
                Collections.sort(chains,
                        new Comparator<ActionChainBuilder>() {
                            @Override
                            public int compare(ActionChainBuilder p1, ActionChainBuilder p2) {
                                // Only the active profile's chain is ordered first. Other pairs
                                // compare equal, and Collections.sort is stable, so they keep the
                                // order from profiles.
                                if (p1.source.profile._id == activeProfileId)
                                    return -1;

                                if (p2.source.profile._id == activeProfileId)
                                    return 1;

                                return 0;
                            }
                        });

                for (ActionChainBuilder p : chains) {
                    // Every chain is evaluated here, before the results are handed to the adapter.
                    p.runChains();
                }

                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        testAdapter.setItems(chains);
                        // Checking only runs for a non-empty list. After the sort, row 0 is the
                        // active profile's chain whenever that profile is among them.
                        if (testAdapter.getCount() > 0)
                            testAdapter.setItemChecked(0, true);
                    }
                });

            }
        });
    }

    /**
     * One builder per profile in profiles, testing the number only.
     */
    protected void loadEntries(String number) {
        List<ActionChainBuilder> chains = new ArrayList<ActionChainBuilder>();

        for (ProfileListManager p : BlacklistDb.getInstance().profiles.getAll()) {
            chains.add(new ActionChainBuilder(p, number));
        }

        updateResults(chains);
    }

    /**
     * Same as loadEntries, but each builder also gets the message body to test against.
     */
    protected void loadEntriesWithBody(String number, String body) {
        List<ActionChainBuilder> chains = new ArrayList<ActionChainBuilder>();

        for (ProfileListManager p : BlacklistDb.getInstance().profiles.getAll()) {
            chains.add(new ActionChainBuilder(p, number, body));
        }

        updateResults(chains);
    }

    /**
     * Called from the test button and from onViewCreated when a number arrives. A subclass reads
     * its inputs and calls loadEntries or loadEntriesWithBody.
     */
    protected abstract void runTest();

    /**
     * Called by reset after the number field and results have been cleared.
     */
    protected abstract void clearExtraInput();

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        testAdapter.toggleChecked(position);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Inflates a test_profile_item row for each builder and binds the builder to its
     * NumberTestView.
     */
    private class TestProfileAdapter extends ItemRenderers.BaseItemRenderer<ActionChainBuilder> {

        @Override
        public View createView(RenderContext<ActionChainBuilder> ctx,
                ActionChainBuilder item, ViewGroup root, int flags) {
            // The holder is attached to the row here and found again in bindView through
            // ViewHolderBase.fromView.
            return new TestProfileViewHolder(ctx.getInflater().inflate(
                    R.layout.test_profile_item, root, false)).rootView;
        }

        @Override
        public void bindView(RenderContext<ActionChainBuilder> ctx,
                ActionChainBuilder item, int position, View view, int state, int flags) {
            final TestProfileViewHolder h = ViewHolderBase
                    .fromView(view);
            h.numberTestView.setTester(item);
            // State bit 4 expands the tester view. Selection is toggled in onListItemClick.
            h.numberTestView.setExpanded((state & 4) != 0);
        }

    }

    /**
     * Caches the row's NumberTestView so bindView does not look it up each time.
     */
    private static class TestProfileViewHolder extends ViewHolderBase {

        NumberTestView numberTestView;

        public TestProfileViewHolder(View root) {
            super(root);
            numberTestView = findView(R.id.numberTest);
        }

    }

}
