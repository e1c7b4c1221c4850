/*
 * Runs an action only when a reason passes user-set filters: the reason must not be silent, its
 * type code must be in the stored list, and, if the only-if-blocked flag is set, it must be both
 * handled and blocked. execute and matches apply the same gate, and only execute then asks the
 * subclass's checkCondition. The settings view and saveSettingsWithIds carry both filters to and
 * from ActionParams keys 1 and 2. Subclasses supply detail views that sit inside each layout's
 * frame and are validated before anything is saved. The preview summarises the filters as text
 * above the subclass's preview detail.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import fennevio.apps.blacklist.R;

import java.util.ArrayList;

import tiny.lib.misc.app.ViewHolderBase;

public abstract class AbstractConditionalAction extends BaseAction {
    /**
     * Used when key 1 is unset, so a fresh action covers both calls and SMS.
     */
    protected static final int[] defaultTypes = {ReasonType.Call.code, ReasonType.Sms.code};

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static class PreviewViewHolder extends ViewHolderBase {
        TextView conditionText;
        ViewGroup detailFrame;

        public PreviewViewHolder(final View view) {
            super(view);
            conditionText = findView(R.id.tv_condition);
            detailFrame = findView(R.id.frame);
        }
    }

    private static class SettingsViewHolder extends ViewHolderBase {
        /**
         * Keyed by ReasonType code, so loading finds a box by its code and saving reads the codes
         * back with keyAt.
         */
        SparseArray<CheckBox> typeBoxes;
        CheckBox onlyIfBlockedBox;
        ViewGroup detailFrame;

        public SettingsViewHolder(final View view) {
            super(view);
            onlyIfBlockedBox = findView(R.id.cb_only_if_blocked);
            typeBoxes = new SparseArray<CheckBox>(2);
            typeBoxes.put(ReasonType.Call.code, (CheckBox) findView(R.id.cb_call));
            typeBoxes.put(ReasonType.Sms.code, (CheckBox) findView(R.id.cb_sms));
            detailFrame = findView(R.id.frame);
        }
    }

    // Parameter key 2: act only when the reason was handled and blocked
    private boolean readOnlyIfBlocked(ActionParams params) {
        // Defaults to true when unset, so a new action fires only for blocked reasons.
        return params.getBoolean(2, true);
    }

    // Parameter key 1: reason type codes the action applies to
    private int[] readTypes(ActionParams params) {
        return params.getIntArray(1, defaultTypes);
    }

    @Override
    public final boolean execute(Reason reason, ActionParams params) {
        boolean result = false;
        // && binds tighter than ||, so this reads "not silent and (flag off or handled and
        // blocked)"; with the flag on, handled true and blocked false, the gate fails and execute
        // returns false.
        if (!reason.silent && (!readOnlyIfBlocked(params) || reason.getHandled() && reason.getBlocked())) {
            int[] typeCodes = readTypes(params);
            // An empty type list means the action never fires; the preview shows this case with
            // condition_bad_never.
            if (typeCodes.length != 0) {
                int reasonTypeCode = reason.type.code;
                for (int code : typeCodes) {
                    if (code == reasonTypeCode) {
                        // The subclass condition is asked only after a type matches, and its
                        // answer becomes execute's result.
                        result = checkCondition(reason, params);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Applies the same gate as execute but skips checkCondition, so callers can test the filters
     * alone.
     */
    public final boolean matches(Reason reason, ActionParams params) {
        boolean result = false;

        if (!reason.silent && (!readOnlyIfBlocked(params) || reason.getHandled() && reason.getBlocked())) {
            int[] typeCodes = readTypes(params);
            if (typeCodes.length != 0) {
                int reasonTypeCode = reason.type.code;
                for (int code : typeCodes) {
                    if (code == reasonTypeCode) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    protected abstract boolean checkCondition(final Reason reason, final ActionParams params);

    @Override
    public final View createPreview(Context context, ActionParams params, View convertView, ViewGroup parent) {
        final boolean readOnlyIfBlocked = readOnlyIfBlocked(params);
        final int[] typeCodes = readTypes(params);

        PreviewViewHolder holder = ViewHolderBase.obtain(PreviewViewHolder.class, convertView, context, parent, R.layout.action_conditional_preview);
        StringBuilder text = new StringBuilder();
        if (readOnlyIfBlocked) {
            text.append(context.getString(R.string.condition_blocked));
        }

        // The type part is left out only when the stored count equals the number of ReasonType
        // values; the check compares counts, not the codes themselves.
        if (typeCodes.length != ReasonType.values().length) {
            StringBuilder typeText = new StringBuilder();
            if (typeCodes.length == 0) {
                typeText.append(context.getString(R.string.condition_bad_never));
            } else {
                for (int code : typeCodes) {
                    if (typeText.length() > 0) {
                        typeText.append(", ");
                    }
                    // Each stored code is turned into its label through fromCode, and the labels
                    // are joined with ", " in stored order.
                    typeText.append(context.getString(ReasonType.fromCode(code).labelRes));
                }
            }

            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(typeText.toString());
        }

        if (text.length() > 0) {
            holder.conditionText.setText(context.getString(R.string.condition_format, text.toString()));
            holder.setVisible(holder.conditionText, true);
        } else {
            holder.setVisible(holder.conditionText, false);
        }


        // The frame's first child is handed to the subclass as a view it may reuse. If the same
        // instance comes back it stays in place; otherwise the frame is cleared and the new view,
        // if any, is added. Returning null leaves the frame empty.
        View oldDetailView = null;
        if (holder.detailFrame.getChildCount() > 0) {
            oldDetailView = holder.detailFrame.getChildAt(0);
        }
        View detailView = createPreviewDetail(context, params, oldDetailView, holder.detailFrame);

        if (detailView != oldDetailView) {
            holder.detailFrame.removeAllViews();
            if (detailView != null) {
                holder.detailFrame.addView(detailView);
            }
        }

        return holder.rootView;
    }

    protected abstract View createPreviewDetail(Context context, ActionParams params, View convertView, ViewGroup parent);

    @Override
    public final View createViewWithIds(Context context, ActionParams params, View convertView, ViewGroup parent, int[] ids) {
        final boolean readOnlyIfBlocked = readOnlyIfBlocked(params);
        final int[] typeCodes = readTypes(params);

        SettingsViewHolder holder = ViewHolderBase.obtain(SettingsViewHolder.class, convertView, context, parent, R.layout.action_conditional_settings);
        holder.onlyIfBlockedBox.setChecked(readOnlyIfBlocked);
        // Every box is cleared first because a recycled holder may still show the checks of
        // another action.
        for (int i = 0; i < holder.typeBoxes.size(); i++) {
            holder.typeBoxes.valueAt(i).setChecked(false);
        }

        for (int code : typeCodes) {
            CheckBox checkBox = holder.typeBoxes.get(code);
            // Stored codes that have no box are skipped.
            if (checkBox != null) {
                checkBox.setChecked(true);
            }
        }

        View oldDetailView = null;
        if (holder.detailFrame.getChildCount() > 0) {
            oldDetailView = holder.detailFrame.getChildAt(0);
        }
        View detailView = createSettingsDetail(context, params, oldDetailView, holder.detailFrame);

        if (detailView != oldDetailView) {
            holder.detailFrame.removeAllViews();
            if (detailView != null) {
                holder.detailFrame.addView(detailView);
            }
        }

        return holder.rootView;
    }

    protected abstract View createSettingsDetail(Context context, ActionParams params, View convertView, ViewGroup parent);

    @Override
    public final boolean saveSettingsWithIds(ActionParams params, View view, int[] ids) {
        boolean isValid = true;

        // The view must be the root built by createViewWithIds, so that its holder is a
        // SettingsViewHolder.
        SettingsViewHolder viewHolder = ViewHolderBase.fromView(view);

        View detailView = null;
        if (viewHolder.detailFrame.getChildCount() > 0) {
            detailView = viewHolder.detailFrame.getChildAt(0);
        }

        // A missing detail view counts as valid. An invalid one stops the save before any
        // parameter is written.
        if (detailView != null && !isDetailValid(params, detailView)) {
            isValid = false;
        }

        if (isValid) {
            ArrayList<Integer> typeCodes = new ArrayList<Integer>();

            for (int i = 0; i < viewHolder.typeBoxes.size(); i++) {
                if (viewHolder.typeBoxes.valueAt(i).isChecked()) {
                    // Codes are collected in the SparseArray's ascending key order, not the order
                    // the boxes were checked.
                    typeCodes.add(viewHolder.typeBoxes.keyAt(i));
                }
            }

            // Both keys are written only after validation passes, so params stay unchanged when
            // false is returned.
            params.setBoolean(2, viewHolder.onlyIfBlockedBox.isChecked());
            int[] arrTypes = new int[typeCodes.size()];
            for (int i = 0; i < typeCodes.size(); i++) {
                arrTypes[i] = typeCodes.get(i);
            }
            params.setIntArray(1, arrTypes);
        }

        return isValid;
    }

    protected abstract boolean isDetailValid(final ActionParams params, final View view);

}
