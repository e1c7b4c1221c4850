/*
 * Adds an entry to a named list, or edits an existing one, from a source that is a typed number, a
 * picked contact, a group or a fixed category, with an optional profile. onCreate wires the
 * widgets and reads the launching intent to choose add mode or edit mode. It then starts a worker
 * thread that builds the contact, list and profile adapters, which are attached on the UI thread.
 * currentContact is the shared selection: pickers and the contacts-picker result set it, text
 * watchers clear or update it, and buildContact falls back to the typed text when it is null. save
 * either updates editingEntry in place, or finds or creates the target list and profile, saves a
 * new entry and attaches the list to the profile.
 */
package fennevio.apps.blacklist.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.EntryList;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.EntryType;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordBaseActivity;
import fennevio.apps.blacklist.ui.renderers.ContactRenderer;
import fennevio.apps.blacklist.ui.renderers.GroupNameRenderer;
import fennevio.apps.blacklist.ui.renderers.ProfileNameRenderer;
import fennevio.apps.blacklist.utils.GroupEntry;
import fennevio.apps.blacklist.utils.LogUtils;
import fennevio.apps.blacklist.utils.NumberEntry;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Iterator;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.ui.widget.TooltipView;

/**
 * Implements Runnable so onCreate can hand the activity itself to a worker Thread, and
 * OnFocusChangeListener so the list and profile fields open their drop-downs when focus changes.
 */
@InjectLayout(layout = "R.layout.quick_add_screen")
public class QuickAddActivity extends PasswordBaseActivity implements View.OnFocusChangeListener, Runnable
{
    /**
     * Extra profile fields, shown or removed from layout by onClick according to
     * profileDetailsCheck, and hidden entirely in edit mode.
     */
    @InjectView(id = "R.id.view_profile_details")
    View profileDetailsView;
    
    /**
     * Extra list fields, toggled by listDetailsCheck in the same way and hidden in edit mode.
     */
    @InjectView(id = "R.id.view_list_details")
    View listDetailsView;
    
    /**
     * initFromIntent relabels this as Save when it finds an entry to edit; tapping it calls save
     * in both modes.
     */
    @InjectView(id = "R.id.btn_add")
    Button addButton;
    
    @InjectView(id = "R.id.btn_cancel")
    Button cancelButton;
    
    /**
     * Fields marked click = true reach onClick below, which switches on these ids; this one opens
     * the contacts picker.
     */
    @InjectView(id = "R.id.btn_select_source", click = true)
    View selectSrcButton;
    
    /**
     * Tapping or focusing opens the profile drop-down; at save time findOrCreateProfile matches
     * the typed name or creates a profile with it.
     */
    @InjectView(id = "R.id.ed_profile", click = true)
    AutoCompleteTextView profileEdit;
    
    @InjectView(id = "R.id.ed_list", click = true)
    AutoCompleteTextView listEdit;
    
    /**
     * Number field. Typing in it clears currentContact through contactWatcher, so buildContact
     * then reads the typed text; code that sets it goes through setContactNumber, which keeps the
     * selection.
     */
    @InjectView(id = "R.id.ed_contact", click = true)
    AutoCompleteTextView contactEdit;
    
    /**
     * Name field. User edits are copied into currentContact.number by contactNameWatcher;
     * setContactName writes it without triggering that copy.
     */
    @InjectView(id = "R.id.ed_contact_name")
    EditText contactNameEdit;
    
    /**
     * Unless an entry is being edited, findOrCreateProfile returns null while this box is
     * unchecked, so no profile is looked up, created or attached.
     */
    @InjectView(id = "R.id.cb_profile_details", click = true)
    CheckBox profileDetailsCheck;
    
    @InjectView(id = "R.id.cb_list_details", click = true)
    CheckBox listDetailsCheck;
    
    private ContactRenderer contactRenderer;
    /**
     * The selected source. When it is null, buildContact builds a plain Number entry from the two
     * text fields. It is used by reference, so saveEntry and the name watcher change this same
     * object.
     */
    private NumberEntry     currentContact;
    /**
     * Set only from a list_id extra; when non-null, findOrCreateList returns it and ignores the
     * typed list name.
     */
    private EntryList       currentList;
    /**
     * Set only from a profile_id extra; it takes precedence over the typed profile name in
     * findOrCreateProfile.
     */
    private ProfileListManager       currentProfile;
    
    /**
     * Non-null only in edit mode; save then updates this entry in place instead of creating a new
     * one.
     */
    private Entry           editingEntry;
    
    /**
     * The renderers are created in onCreate and released in onStop.
     */
    private ProfileNameRenderer profileRenderer;
    private GroupNameRenderer   listRenderer;
    
    @InjectView(id = "R.id.tooltip_popup_view")
    TooltipView tooltipView;
    
    private InputMethodManager  inputMethodManager;
    
    /**
     * Built on the worker thread in run and attached to their fields through runOnUiThread;
     * contactAdapter stays null until loadContacts has run.
     */
    private ItemListAdapter<ProfileListManager>      profileAdapter;
    private ItemListAdapter<EntryList>      listAdapter;
    private ItemListAdapter<NumberEntry>    contactAdapter;
    /**
     * Built in onCreate with a null item list; setContactNumber attaches it while text is set from
     * code, so that text does not filter the real contact list.
     */
    private ItemListAdapter<NumberEntry>    defaultContactAdapter;
    
    /**
     * Opens the screen in edit mode. initFromIntent looks the id up, and an id of -1 or one with
     * no entry falls back to add mode.
     */
    public static Intent createEntryIntent(Context context, int entryId)
    {
        Intent intent = new Intent(context, BackgroundExecutor.resolveClass(QuickAddActivity.class));
        intent.putExtra("entry_id", entryId);
        return intent;
    }
    
    /**
     * Prefills the number field. initFromIntent maps "-1" to source type 4 (unknown numbers) and
     * "-2" to type 5 (restricted numbers); any other value is treated as a plain number.
     */
    public static Intent createNumberIntent(Context context, String number)
    {
        Intent intent = new Intent(context, BackgroundExecutor.resolveClass(QuickAddActivity.class));
        intent.putExtra("number", number);
        return intent;
    }
    
    /**
     * Locks the list to listId and preselects profileId; initFromIntent treats -1 in either extra
     * as absent.
     */
    public static Intent createProfileListIntent(Context context, int profileId, int listId)
    {
        Intent intent = new Intent(context, BackgroundExecutor.resolveClass(QuickAddActivity.class));
        intent.putExtra("profile_id", profileId);
        intent.putExtra("list_id", listId);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getActionBarView().setMenu(R.menu.menu_help);
        getActionBarView().setTitle(R.string.as_quick_add);
        
        // Shows two tooltips, one anchored to the source button and one floating welcome note, but
        // only when tooltips are enabled in settings.
        if (AppSettings.isTooltipsEnabled())
        {
            tooltipView.show(R.string.tooltip_qick_add_source_btn, selectSrcButton, TooltipView.Direction.UpRight);
            tooltipView.show(R.string.tooltip_qucik_add_welcome, tooltipView, TooltipView.Direction.CenterFloating, TooltipView.Anchor.Bottom);
        }
        
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Picking a suggestion makes that NumberEntry the current contact and shows "number
        // (note)" in the name field, using empty text for a null part; e.g. number "Ann" and a
        // null note show "Ann ()".
        contactEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View textView, int position, long id)
            {
                // contactWatcher is detached while the pick is applied so it cannot clear
                // currentContact, and it is attached again at the end.
                contactEdit.removeTextChangedListener(contactWatcher);
                
                final NumberEntry value = contactAdapter.getItem(position);
                
                currentContact = value;
                
                setContactName(String.format("%s (%s)",
                    value.number != null ? value.number : "",
                    value.note != null ? value.note : ""
                ));
                
                // Moves the caret to the end of the completed text and closes the soft keyboard.
                contactEdit.setSelection(contactEdit.getText().length());
                inputMethodManager.hideSoftInputFromWindow(contactEdit.getWindowToken(), 0);
                contactEdit.addTextChangedListener(contactWatcher);
            }
        });
        
        profileRenderer = new ProfileNameRenderer();
        listRenderer = new GroupNameRenderer();
        contactRenderer = new ContactRenderer();
        
        // Picks from the list and profile drop-downs only hide the keyboard; their text is read at
        // save time.
        listEdit.setOnItemClickListener(new HideKeyboardOnItemClick(listEdit));
        profileEdit.setOnItemClickListener(new HideKeyboardOnItemClick(profileEdit));
        
        // Focus changes on these two fields are routed to onClick, which opens the matching
        // drop-down.
        listEdit.setOnFocusChangeListener(this);
        profileEdit.setOnFocusChangeListener(this);
        
        defaultContactAdapter = new ItemListAdapter<NumberEntry>(this, null, 2, new ContactRenderer());
        
        // Attached before initFromIntent runs: the setContact helpers remove and then re-add these
        // watchers, so attaching them afterwards would register each one twice.
        contactEdit.addTextChangedListener(contactWatcher);
        contactNameEdit.addTextChangedListener(contactNameWatcher);
        
        // The intent is read only after every view, listener and watcher is set up, because it may
        // set field text and currentContact.
        initFromIntent(getIntent());
        
        // Loads contacts, lists and profiles off the UI thread; see run.
        new Thread(this).start();
    }
    
    /**
     * Handles the result of the contacts picker started from onClick with the same request code;
     * only an OK result is used. Both arrays must be non-null and non-empty, and only the first
     * picked value and its type are applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 65281 &&
            resultCode == Activity.RESULT_OK)
        {
            final String[] vals = data.getStringArrayExtra("picked_entries");
            final int[] types = data.getIntArrayExtra("picked_types");
            
            if (types != null && vals != null &&
                vals.length > 0 && types.length > 0)
            {
                setContactSource(vals[0], types[0]);
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Releases the three renderers before the activity stops.
     */
    @Override
    protected void onStop()
    {
        profileRenderer.release();
        listRenderer.release();
        contactRenderer.release();
        
        super.onStop();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Starts the contacts picker; its pick comes back in onActivityResult under this
            // request code.
            case R.id.btn_select_source:
            {
                final Intent contactsIntent = ContactsPickerActivity.createIntent(this, false);
                startActivityForResult(contactsIntent, 65281);
            }
                break;
            
            case R.id.btn_cancel:
                finish();
                break;
            
            // Each details section follows its check box: checked shows it, unchecked removes it
            // from the layout.
            case R.id.cb_list_details:
                listDetailsView.setVisibility(listDetailsCheck.isChecked() ? View.VISIBLE : View.GONE);
                break;
            
            case R.id.cb_profile_details:
                profileDetailsView.setVisibility(profileDetailsCheck.isChecked() ? View.VISIBLE : View.GONE);
                break;
            
            case R.id.btn_add:
                save();
                break;
            
            // Reached both from a tap and from onFocusChange, so the drop-down opens whenever the
            // field gains or loses focus.
            case R.id.ed_list:
                listEdit.showDropDown();
                break;
            
            case R.id.ed_profile:
                profileEdit.showDropDown();
                break;
            
            default:
                super.onClick(v);
                break;
        }
    }
    
    /**
     * Ignores hasFocus and delegates to onClick; only listEdit and profileEdit register this
     * listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        onClick(v);
    }
    
    /**
     * Edit mode updates and closes the screen at once. Add mode may ask for confirmation first, so
     * finishing is left to saveWithListCheck.
     */
    private void save()
    {
        if (editingEntry != null)
        {
            updateEntry(buildContact());
            finish();
        }
        else
        {
            saveWithListCheck(
                buildContact(),
                listEdit.getText().toString(),
                profileEdit.getText().toString()
            );
        }
    }
    
    /**
     * Creates one entry from the contact in the found or created list, then attaches that list to
     * the profile when a profile was resolved.
     */
    private void saveEntry(final NumberEntry contact, final String listName, final String profileName)
    {
        // buildContact returns null when the number text is empty; the alert leaves the screen
        // open.
        if (contact == null)
        {
            DialogHelper.createAlert(0, R.string.val_err_no_number, true, null, R.string.ok).show();
        }
        else
        {
            // Resolving the profile and the list may create and save new rows before the entry
            // itself is filled in.
            final ProfileListManager profile = findOrCreateProfile(profileName);
            final EntryList list = findOrCreateList(listName, contact);
            // list.create returns a new entry bound to this list; its fields are filled below and
            // saved only after the switch.
            final Entry entry = list.create();
            
            // A group pick is always saved as Group, whatever type the contact carried before.
            if (contact instanceof GroupEntry)
                contact.type = EntryType.Group;
            
            switch (contact.type)
            {
                // Plain number: the name comes from contact.number, which the name field's watcher
                // keeps in sync, and the number from displayName. E.g. "12*4" contains '*' and is
                // stored as Wildcard without formatting, while "5550100" stays Number and is
                // formatted when the setting is on.
                case Number:
                {
                    entry.entry.isGenName = contact.flagged;
                    entry.entry.name = contact.number != null ? contact.number : "";
                    entry.entry.number = contact.displayName;
                    
                    if (contact.displayName.contains("*") || contact.displayName.contains("#"))
                    {
                        entry.entry.type = EntryType.Wildcard;
                    }
                    else
                    {
                        if (AppSettings.isFormatNumbers())
                            entry.entry.number = NumberUtils2.formatNumber(entry.entry.number);
                    }
                    
                    break;
                }
                
                case Group:
                {
                    entry.entry.isGenName = contact.flagged;
                    entry.entry.name = contact.number != null ? contact.number : "";
                    entry.entry.number = contact.displayName;
                    entry.entry.type = EntryType.Group;
                }
                    break;
                
                // Category types store the same localized label as both name and number, and never
                // use a generated name.
                case InPeoples:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.in_peoples);
                    entry.entry.number = getString(R.string.in_peoples);
                    entry.entry.type = EntryType.InPeoples;
                }
                    break;
                
                case NotInPeoples:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.not_in_peoples);
                    entry.entry.number = getString(R.string.not_in_peoples);
                    entry.entry.type = EntryType.NotInPeoples;
                }
                    break;
                
                case Restricted:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.restricted_numbers);
                    entry.entry.number = getString(R.string.restricted_numbers);
                    entry.entry.type = EntryType.Restricted;
                }
                    break;
                
                case Unknown:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.unknown_numbers);
                    entry.entry.number = getString(R.string.unknown_numbers);
                    entry.entry.type = EntryType.Unknown;
                }
                    break;
                
                case NumberLike:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.numberlike_number);
                    entry.entry.number = getString(R.string.numberlike_number);
                    entry.entry.type = EntryType.NumberLike;
                }
                    break;
                
                case InCallLogIncoming:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.in_call_log_incoming);
                    entry.entry.number = getString(R.string.in_call_log_incoming);
                    entry.entry.type = EntryType.InCallLogIncoming;
                }
                    break;
                
                case InCallLogOutgoing:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.in_call_log_outgoing);
                    entry.entry.number = getString(R.string.in_call_log_outgoing);
                    entry.entry.type = EntryType.InCallLogOutgoing;
                }
                    break;
                
                case InCallLogMissed:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.in_call_log_missed);
                    entry.entry.number = getString(R.string.in_call_log_missed);
                    entry.entry.type = EntryType.InCallLogMissed;
                }
                    break;
                
                case Everyone:
                {
                    entry.entry.isGenName = false;
                    entry.entry.name = getString(R.string.everyone);
                    entry.entry.number = getString(R.string.everyone);
                    entry.entry.type = EntryType.Everyone;
                }
                    break;
                
                // Any other type, Wildcard included, returns here without saving.
                default:
                    return;
            }
            
            entry.entry.save();
            
            if (profile != null)
            {
                // Attach the list to the profile unless it is already there
                ProfileListEntry attachedEntry = null;
                
                // Linear scan of the profile's items by list id. A match means the list is already
                // attached, so this call adds at most one link.
                for (ProfileListEntry listEntry : profile.getItems())
                {
                    if (listEntry.getListId() == list.list._id)
                    {
                        attachedEntry = listEntry;
                        break;
                    }
                }
                
                if (attachedEntry == null)
                    profile.createEntry(DatabaseProvider.getDatabase(), list);
            }
        }
    }
    
    /**
     * An empty list name shows a warning with create-list and cancel buttons. Only the positive
     * button saves and closes; findOrCreateList then creates a list named after the contact unless
     * currentList is set. Cancel leaves the screen open.
     */
    private void saveWithListCheck(final NumberEntry contact, final String listName, final String profileName)
    {
        if (StringUtils.isEmpty(listName))
        {
            DialogHelper.createAlert(R.string.warning, R.string.msg_no_list_selected, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (DialogInterface.BUTTON_POSITIVE == which)
                    {
                        saveEntry(contact, listName, profileName);
                        finish();
                    }
                }
            }, new int[] { R.string.create_list, R.string.cancel }).show();
        }
        else
        {
            saveEntry(contact, listName, profileName);
            finish();
        }
    }
    
    /**
     * Always creates and saves a new list. With an empty name it fills fmt_list_for with
     * contact.number, or with displayName when number is empty; e.g. an empty number and
     * displayName "5550100" give the format applied to "5550100".
     */
    private EntryList createList(final String listName, final NumberEntry contact)
    {
        EntryList list = null;
        
        if (StringUtils.isEmpty(listName))
        {
            final String name = String.format(getResources().getString(R.string.fmt_list_for),
                StringUtils.isEmpty(contact.number) ? contact.displayName : contact.number);
            list = BlacklistDb.getInstance().entryLists.create();
            list.list.name = name;
            list.list.save();
        }
        else
        {
            list = BlacklistDb.getInstance().entryLists.create();
            list.list.name = listName;
            list.list.save();
        }
        
        return list;
    }
    
    /**
     * Creates and saves a profile with the given name without checking for duplicates;
     * findOrCreateProfile matches existing names first.
     */
    private ProfileListManager createProfile(final String profileName)
    {
        final ProfileListManager profile = BlacklistDb.getInstance().profiles.create();
        profile.profile.name = profileName;
        profile.profile.save();
        return profile;
    }
    
    /**
     * Applies a source from the contacts picker or the intent: type selects the branch and val is
     * the picked value. The name field is cleared first, so a branch that sets no name leaves it
     * empty.
     */
    private void setContactSource(final String val, final int type)
    {
        setContactName("");
        
        switch (type)
        {
            // Type 0, and any code not listed below: val is a phone number that stays editable. If
            // NumberUtils2.findEntry knows it, that entry becomes the current contact, forced to
            // Number, and its number and note fill the name field.
            default:
            {
                setContactNumber(val);
                contactEdit.setSelection(contactEdit.getText().length());
                contactEdit.setEnabled(true);
                
                final NumberEntry knownContact = NumberUtils2.findEntry(val);
                if (knownContact != null)
                {
                    knownContact.type = EntryType.Number;
                    currentContact = knownContact;
                    setContactName(String.format("%s (%s)",
                        knownContact.number != null ? knownContact.number : "",
                        knownContact.note != null ? knownContact.note : ""
                    ));
                }
            }
                break;
            
            // Type 1: val names a group. Both fields show it, the number field is locked, and a
            // GroupEntry becomes current, which saveEntry stores as Group.
            case 1:
            {
                setContactName(getString(R.string.fmt_group, val));
                setContactNumber(val);
                
                currentContact = new GroupEntry(val);
                contactEdit.setEnabled(false);
            }
                break;
            
            // Types 2 to 6 and 10 to 13 are fixed categories: both fields show the category label,
            // the number field is locked, and a NumberEntry of the matching EntryType becomes
            // current.
            case 2:
            {
                setContactNumber(getString(R.string.in_peoples));
                setContactName(getString(R.string.in_peoples));
                currentContact = new NumberEntry(getString(R.string.in_peoples), getString(R.string.in_peoples), "", 0, EntryType.InPeoples);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 3:
            {
                setContactNumber(getString(R.string.not_in_peoples));
                setContactName(getString(R.string.not_in_peoples));
                currentContact = new NumberEntry(getString(R.string.not_in_peoples), getString(R.string.not_in_peoples), "", 0, EntryType.NotInPeoples);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 4:
            {
                setContactNumber(getString(R.string.unknown_numbers));
                setContactName(getString(R.string.unknown_numbers));
                currentContact = new NumberEntry(getString(R.string.unknown_numbers), getString(R.string.unknown_numbers), "", 0, EntryType.Unknown);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 5:
            {
                setContactNumber(getString(R.string.restricted_numbers));
                setContactName(getString(R.string.restricted_numbers));
                currentContact = new NumberEntry(getString(R.string.restricted_numbers), getString(R.string.restricted_numbers), "", 0, EntryType.Restricted);
                contactEdit.setEnabled(false);
            }
                break;
            
            // From type 6 on, the second constructor argument is the category's description string
            // rather than its label.
            case 6:
            {
                setContactNumber(getString(R.string.everyone));
                setContactName(getString(R.string.everyone));
                currentContact = new NumberEntry(getString(R.string.everyone), getString(R.string.everyone_desc), "", 0, EntryType.Everyone);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 10:
            {
                setContactNumber(getString(R.string.numberlike_number));
                setContactName(getString(R.string.numberlike_number));
                currentContact = new NumberEntry(getString(R.string.numberlike_number), getString(R.string.numberlike_number_desc), "", 0, EntryType.NumberLike);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 11:
            {
                setContactNumber(getString(R.string.in_call_log_incoming));
                setContactName(getString(R.string.in_call_log_incoming));
                currentContact = new NumberEntry(getString(R.string.in_call_log_incoming), getString(R.string.in_call_log_incoming_desc), "", 0, EntryType.InCallLogIncoming);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 12:
            {
                setContactNumber(getString(R.string.in_call_log_outgoing));
                setContactName(getString(R.string.in_call_log_outgoing));
                currentContact = new NumberEntry(getString(R.string.in_call_log_outgoing), getString(R.string.in_call_log_outgoing_desc), "", 0, EntryType.InCallLogOutgoing);
                contactEdit.setEnabled(false);
            }
                break;
            
            case 13:
            {
                setContactNumber(getString(R.string.in_call_log_missed));
                setContactName(getString(R.string.in_call_log_missed));
                currentContact = new NumberEntry(getString(R.string.in_call_log_missed), getString(R.string.in_call_log_missed_desc), "", 0, EntryType.InCallLogMissed);
                contactEdit.setEnabled(false);
            }
                break;
        }
    }
    
    /**
     * Precedence: the list from the intent, then the first list whose name equals listName, then a
     * new list. An empty name skips the search.
     */
    private EntryList findOrCreateList(final String listName, final NumberEntry contact)
    {
        if (currentList != null)
        {
            return currentList;
        }
        else
        {
            if (!StringUtils.isEmpty(listName))
            {
                for (EntryList entryList : BlacklistDb.getInstance().entryLists.getAll())
                {
                    if (StringUtils.areEqual(entryList.list.name, listName))
                    {
                        return entryList;
                    }
                }
            }
        }
        
        return createList(listName, contact);
    }
    
    private ProfileListManager findOrCreateProfile(final String profileName)
    {
        ProfileListManager profile = null;
        
        // No profile is touched unless editing or the profile section is enabled
        if (editingEntry != null || profileDetailsCheck.isChecked())
        {
            // Precedence: the profile from the intent, then the first profile whose name equals
            // profileName, else a new profile with that name; an empty name falls back to the
            // default profile from AppSettings.
            if (currentProfile != null)
            {
                profile = currentProfile;
            }
            else
            {
                if (!StringUtils.isEmpty(profileName))
                {
                    for (ProfileListManager entry : BlacklistDb.getInstance().profiles.getAll())
                    {
                        if (StringUtils.areEqual(entry.profile.name, profileName))
                        {
                            profile = entry;
                            break;
                        }
                    }
                    
                    if (profile == null)
                    {
                        profile = createProfile(profileName);
                    }
                }
                else
                {
                    profile = AppSettings.getDefaultProfile();
                }
            }
        }
        
        return profile;
    }
    
    /**
     * Runs on the worker thread. It fills the contacts through LogUtils.fillContacts and builds
     * the adapter there, posting only setAdapter to the UI thread.
     */
    private void loadContacts()
    {
        final ArrayList<NumberEntry> contacts = new ArrayList<NumberEntry>();
        
        LogUtils.fillContacts(contacts);
        
        contactAdapter = new ItemListAdapter<NumberEntry>(this, contacts, 2, contactRenderer);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                contactEdit.setAdapter(contactAdapter);
            }
        });
    }
    
    /**
     * Edit mode returns early, so the profile, list and number extras are then ignored. A missing
     * entry id, or one with no entry, falls through to add mode.
     */
    private void initFromIntent(Intent intent)
    {
        if (intent.hasExtra("entry_id"))
        {
            final int entryId = intent.getIntExtra("entry_id", -1);
            
            if (entryId != -1)
            {
                editingEntry = BlacklistDb.getInstance().entryLists.findEntry(entryId);
                
                if (editingEntry != null)
                {
                    // Edit mode hides both details sections and their check boxes, so the entry's
                    // list and profile stay as they are.
                    profileDetailsView.setVisibility(View.GONE);
                    profileDetailsCheck.setVisibility(View.GONE);
                    listDetailsView.setVisibility(View.GONE);
                    listDetailsCheck.setVisibility(View.GONE);
                    listDetailsView.setVisibility(View.GONE);
                    addButton.setText(R.string.save);
                    getActionBarView().setTitle(R.string.edit_entry);
                    
                    // The arguments follow buildContact's order, name text first and then the
                    // number, so updateEntry and the watchers treat the stored entry like a fresh
                    // pick.
                    currentContact = new NumberEntry(
                        editingEntry.entry.name,
                        editingEntry.entry.number,
                        null,
                        0,
                        editingEntry.entry.type
                    );
                    
                    setContactNumber(editingEntry.entry.number);
                    setContactName(editingEntry.entry.name);
                    
                    // Only Number and Wildcard entries keep an editable number; groups and
                    // categories are locked.
                    if (editingEntry.entry.type != EntryType.Number && editingEntry.entry.type != EntryType.Wildcard)
                    {
                        contactEdit.setEnabled(false);
                    }
                    else
                    {
                        contactEdit.setEnabled(true);
                    }
                    
                    return;
                }
            }
        }
        
        // profile_id preselects a profile with its section checked; enable_edit_profile, false by
        // default, decides whether the name field and check box can be changed.
        final int profileId = intent.getIntExtra("profile_id", -1);
        
        if (profileId != -1)
        {
            profileDetailsView.setVisibility(View.VISIBLE);
            profileDetailsCheck.setVisibility(View.VISIBLE);
            profileEdit.setEnabled(intent.getBooleanExtra("enable_edit_profile", false));
            profileDetailsCheck.setEnabled(intent.getBooleanExtra("enable_edit_profile", false));
            profileDetailsCheck.setChecked(true);
            
            currentProfile = BlacklistDb.getInstance().profiles.get(profileId);
            AppLog.assertTrue(currentProfile != null, "initFromIntent: Profile = null!(profileId = %d)", new Object[] { profileId });
            profileEdit.setText(currentProfile.profile.name);
        }
        
        // list_id locks the list choice: the check box is checked and disabled, and the field is
        // disabled.
        final int listId = intent.getIntExtra("list_id", -1);
        
        if (listId != -1)
        {
            listDetailsView.setVisibility(View.VISIBLE);
            listDetailsCheck.setVisibility(View.VISIBLE);
            listDetailsCheck.setEnabled(false);
            listDetailsCheck.setChecked(true);
            listEdit.setEnabled(false);
            
            currentList = BlacklistDb.getInstance().entryLists.get(listId);
            AppLog.assertTrue(currentList != null, "initFromIntent: currentList = null!(listId = %d)", new Object[] { listId });
            listEdit.setText(currentList.list.name);
            
            // With a list given and no profile id, the profile section and its check box are
            // hidden as well, so the user cannot turn them on.
            if (profileId == -1)
            {
                profileDetailsView.setVisibility(View.GONE);
                profileDetailsCheck.setVisibility(View.GONE);
            }
        }
        
        // The number extra: "-1" and "-2" map to category types 4 and 5; any other non-empty value
        // goes through the plain-number branch.
        if (!StringUtils.isEmpty(intent.getStringExtra("number")))
        {
            final String number = intent.getStringExtra("number");
            
            if ("-1".equals(number))
                setContactSource(number, 4);
            else if ("-2".equals(number))
                setContactSource(number, 5);
            else
                setContactSource(number, 0);
        }
    }
    
    /**
     * Same pattern as loadContacts: the database read and the adapter run on the worker thread,
     * and setAdapter runs on the UI thread.
     */
    private void loadLists()
    {
        listAdapter = new ItemListAdapter<EntryList>(this, BlacklistDb.getInstance().entryLists.getAll(), 2, listRenderer);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                listEdit.setAdapter(listAdapter);
            }
        });
    }
    
    /**
     * Same pattern for profiles; profileAdapter is set once this finishes.
     */
    private void loadProfiles()
    {
        profileAdapter = new ItemListAdapter<ProfileListManager>(this, BlacklistDb.getInstance().profiles.getAll(), 2, profileRenderer);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                profileEdit.setAdapter(profileAdapter);
            }
        });
    }
    
    /**
     * Edit-mode save. The name field text overwrites contact.number, so the stored name follows
     * what is on screen. A Number containing '*' or '#' becomes Wildcard with isGenName cleared,
     * and only Number entries are formatted; e.g. "555*" typed over a Number entry is saved as
     * Wildcard "555*".
     */
    private void updateEntry(NumberEntry contact)
    {
        if (contact != null)
        {
            editingEntry.entry.type = contact.type;
            contact.number = contactNameEdit.getText().toString();
            
            editingEntry.entry.isGenName = contact.flagged;
            editingEntry.entry.name = contact.number != null ? contact.number : "";
            editingEntry.entry.number = contact.displayName;
            
            if (editingEntry.entry.type == EntryType.Number && 
                    (contact.displayName.contains("*") || contact.displayName.contains("#")))
            {
                editingEntry.entry.type = EntryType.Wildcard;
                editingEntry.entry.isGenName = false;
            }
            
            if (editingEntry.entry.type == EntryType.Number && AppSettings.isFormatNumbers())
                editingEntry.entry.number = NumberUtils2.formatNumber(editingEntry.entry.number);
        }
        
        // Category types get their localized label as the number but, unlike in saveEntry, keep
        // the name field's text as the name. Number, Wildcard and Group pass through unchanged.
        // This also runs when contact is null, and the entry is then saved with its existing
        // fields.
        switch (editingEntry.entry.type)
        {
            case InPeoples:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.in_peoples);
                editingEntry.entry.type = EntryType.InPeoples;
            }
                break;
            
            case NotInPeoples:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.not_in_peoples);
                editingEntry.entry.type = EntryType.NotInPeoples;
            }
                break;
            
            case Restricted:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.restricted_numbers);
                editingEntry.entry.type = EntryType.Restricted;
            }
                break;
            
            case Unknown:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.unknown_numbers);
                editingEntry.entry.type = EntryType.Unknown;
            }
                break;
            
            case NumberLike:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.numberlike_number);
                editingEntry.entry.type = EntryType.NumberLike;
            }
                break;
            
            case InCallLogIncoming:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.in_call_log_incoming);
                editingEntry.entry.type = EntryType.InCallLogIncoming;
            }
                break;
            
            case InCallLogOutgoing:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.in_call_log_outgoing);
                editingEntry.entry.type = EntryType.InCallLogOutgoing;
            }
                break;
            
            case InCallLogMissed:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.in_call_log_missed);
                editingEntry.entry.type = EntryType.InCallLogMissed;
            }
                break;
            
            case Everyone:
            {
                editingEntry.entry.isGenName = false;
                editingEntry.entry.number = getString(R.string.everyone);
                editingEntry.entry.type = EntryType.Everyone;
            }
                break;
        }
        
        editingEntry.entry.save();
    }
    
    /**
     * Returns currentContact itself, not a copy, or a new Number entry built from the name and
     * number fields. The result is null when its displayName is empty, and saveEntry reports that
     * as a missing number.
     */
    private NumberEntry buildContact()
    {
        final NumberEntry contact;
        
        if (currentContact != null)
            contact = currentContact;
        else
        {
            contact = new NumberEntry(contactNameEdit.getText().toString(), contactEdit.getText().toString(), null);
            contact.flagged = false;
            contact.type = EntryType.Number;
        }
        
        return StringUtils.isEmpty(contact.displayName) ? null : contact;
    }
    
    /**
     * On a user edit of the name field, the text becomes currentContact.number and flagged is
     * cleared, which saveEntry stores as isGenName false.
     */
    private TextWatcher contactNameWatcher =  new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
            if (currentContact != null)
            {
                currentContact.flagged = false;
                currentContact.number = s != null ? s.toString() : "";
            }
        }
    };
    
    /**
     * Any change to the number field drops the current selection, so after typing, buildContact
     * reads the typed text instead of a picked contact.
     */
    private TextWatcher contactWatcher =  new TextWatcher() {
        
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
            if (currentContact != null)
                currentContact = null;
        }
    };
    
    
    /**
     * Sets the name field without firing contactNameWatcher, so currentContact keeps its own
     * number and flag.
     */
    private void setContactName(String val)
    {
        contactNameEdit.removeTextChangedListener(contactNameWatcher);
        contactNameEdit.setText(val);
        contactNameEdit.addTextChangedListener(contactNameWatcher);
    }
    
    /**
     * Formats the value if the setting is on, then sets the text with contactWatcher detached so
     * currentContact survives. The empty default adapter is swapped in around setText so the text
     * does not filter the contact list.
     */
    private void setContactNumber(String val)
    {
        final String value = AppSettings.isFormatNumbers() ? NumberUtils2.formatNumber(val) : val;
        
        contactEdit.setAdapter(defaultContactAdapter);
        contactEdit.removeTextChangedListener(contactWatcher);
        contactEdit.setText(value);
        contactEdit.addTextChangedListener(contactWatcher);
        contactEdit.setAdapter(contactAdapter);
    }
    
    /**
     * Closes the soft keyboard after a drop-down pick, and does nothing when the manager or the
     * field is null.
     */
    private class HideKeyboardOnItemClick implements AdapterView.OnItemClickListener
    {
        private AutoCompleteTextView edit;
        
        public HideKeyboardOnItemClick(AutoCompleteTextView edit)
        {
            this.edit = edit;
        }
        
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            if (inputMethodManager != null && edit != null)
                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }
    
    @Override
    public void run()
    {
        // Adapters are built on a worker thread and attached on the UI thread
        loadContacts();
        // Lists and then profiles follow the contacts, each posting its own setAdapter to the UI
        // thread.
        loadLists();
        loadProfiles();
    }
}
