/*
 * Shows how one profile handles a tested number. It has a header with the profile name and an icon
 * for the final outcome, and a collapsible list describing each matched rule. setTester reads an
 * ActionChainBuilder and, for each entry with a rule, appends the number line, the list it matched
 * in and one row per action, with rows after a chain action indented further. setExpanded shows or
 * hides the list and swaps the open and close indicators.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.actions.ReasonType;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.cache.Entry;
import fennevio.apps.blacklist.cache.ProfileListEntry;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.utils.chains.ActionChainBuilder;

import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.layout.LayoutParamsHelper;

public class NumberTestView extends LinearLayout
{
    private View contentView;
    private ImageView actionIcon;
    private ImageView openIndicator;
    private ImageView closeIndicator;
    private TextView profileNameView;
    private LinearLayout expandableView;
    /**
     * Left padding in pixels for action rows. setTester resets it to 15, and each chain action
     * adds 5.
     */
    private int indent = 15;

    public NumberTestView(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public NumberTestView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public NumberTestView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        // The layout is inflated without attaching and then added with match-width, wrap-height
        // params. The findViewById calls that follow find its children only because it is already
        // added.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.number_test_layout, this, false);
        addView(contentView, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).build());
        actionIcon = findViewById(R.id.blockAction);
        openIndicator = findViewById(R.id.ic_indicator_open);
        closeIndicator = findViewById(R.id.ic_indicator_close);
        profileNameView = findViewById(R.id.profileName);
        expandableView = findViewById(R.id.expandableView);
        // Starts collapsed, showing the open indicator.
        setExpanded(false);
    }

    public void setTester(ActionChainBuilder builder)
    {
        expandableView.removeAllViews();
        // Reset on every call, so repeated tests don't keep widening the indent.
        indent = 15;
        setProfile(builder.source);
        for (ActionChainBuilder.ChainEntry entry : builder.entries)
        {
            // Entries without a rule produce no rows.
            if (entry.rule == null)
                continue;
            addNumberEntry(entry.rule);
            addMatchedList(entry.group);
            // add action
            for (RawActionChainItem r : entry.items)
                addActionRow(r, entry);
        }

        // The icon follows the builder's final reason, and an unhandled reason counts as allowed.
        // Reason types other than Call and Sms leave the icon as it was.
        if (builder.reason.type == ReasonType.Call)
        {
            if (builder.reason.getHandled())
                actionIcon.setImageResource(
                    builder.reason.getBlocked() ? R.drawable.ic_action_stat_block_call : R.drawable.ic_action_stat_allow_call
                );
            else
                actionIcon.setImageResource(R.drawable.ic_action_stat_allow_call);
        }
        else if (builder.reason.type == ReasonType.Sms)
        {
            if (builder.reason.getHandled())
                actionIcon.setImageResource(
                    builder.reason.getBlocked() ? R.drawable.ic_action_stat_block_sms : R.drawable.ic_action_stat_allow_sms
                );
            else
                actionIcon.setImageResource(R.drawable.ic_action_stat_allow_sms);
        }

        // Checked after the loop, so a profile with no matching rules still shows an explanatory
        // row.
        if (expandableView.getChildCount() == 0)
            addNoMatchesRow();
    }

    private void setProfile(ProfileListManager profile)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(profile.profile.name);
        // Adds the active marker when this profile's id equals the stored active profile id.
        if (AppSettings.getActiveProfileId() == profile.profile._id)
            sb.append(" (").append(getContext().getString(R.string.active)).append(")");
        profileNameView.setText(sb.toString());
    }

    private void addMatchedList(ProfileListEntry list)
    {
        TextView tv = new TextView(getContext());
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        // Shows the name of the list the rule was found in, through the fmt_test_list format.
        tv.setText(getContext().getString(R.string.fmt_test_list, list.list.list.name));
        tv.setPadding(5,0,0,5);
        expandableView.addView(tv, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).gravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).build());
    }

    private void addNoMatchesRow()
    {
        TextView tv = new TextView(getContext());
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        tv.setText(getContext().getString(R.string.no_matches_for_profile));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(5,0,0,5);
        expandableView.addView(tv, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).gravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).build());
    }

    private void addNumberEntry(Entry entry)
    {
        TextView tv = new TextView(getContext());
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        String number = entry.entry.number;
        // An empty name shows just the number. Otherwise the name comes first with the number in
        // parentheses, so name X and number 123 give "X (123)".
        String entryText = StringUtils.isEmpty(entry.entry.name) ? number :(entry.entry.name + " (" + number + ")");
        tv.setText(getContext().getString(R.string.fmt_test_entry, entryText));
        tv.setPadding(10,0,0,5);
        expandableView.addView(tv, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).gravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).build());
    }

    private void addActionRow(RawActionChainItem item, ActionChainBuilder.ChainEntry entry)
    {
        TextView tv = new TextView(getContext());
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        tv.setPadding(indent,0,0,5);
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(item.actionType.getLabel()));
        if (ActionType.Chain.equals(item.actionType))
        {
            // The increase applies to the rows that follow, not to this one, because its padding
            // was already set above. For example, rows sit at 15, a chain row at 15, then later
            // rows at 20. The increase carries over to later entries until the next setTester
            // call.
            indent += 5;
            // The chain is looked up by item.getInt(1, 0). When no chain is found, only the action
            // label is shown.
            ActionChain chain = BlacklistDb.getInstance().actionChains.get(item.getInt(1, 0));
            if (chain != null)
                sb.append(": ").append(chain.chain.name);
        }
        if (ActionType.Block.equals(item.actionType))
        {
            sb.append(" - ");
            // Block rows show the entry's verdict in a matching colour: blocked or allowed when
            // the entry handled the number, relegated when it did not.
            if (entry.handled)
            {
                if (entry.blocked)
                {
                    sb.append(getContext().getString(R.string.test_blocked));
                    tv.setTextColor(getContext().getResources().getColor(R.color.test_blocked));
                }
                else
                {
                    sb.append(getContext().getString(R.string.test_allowed));
                    tv.setTextColor(getContext().getResources().getColor(R.color.test_allowed));
                }
            }
            else
            {
                sb.append(getContext().getString(R.string.test_relegated));
                tv.setTextColor(getContext().getResources().getColor(R.color.test_relegated));
            }
        }
        tv.setText(sb.toString());

        expandableView.addView(tv, LayoutParamsHelper.params(LayoutParamsHelper.MATCH, LayoutParamsHelper.WRAP).gravity(Gravity.CENTER_VERTICAL | Gravity.LEFT).build());
    }

    public void setExpanded(boolean expand)
    {
        expandableView.setVisibility(expand ? VISIBLE : GONE);
        if (expand)
        {
            openIndicator.setVisibility(GONE);
            closeIndicator.setVisibility(VISIBLE);
        }
        else
        {
            openIndicator.setVisibility(VISIBLE);
            closeIndicator.setVisibility(GONE);
        }
    }
}
