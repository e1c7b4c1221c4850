/*
 * Blinks the notification LED through a lights-only Notification posted by NotificationHelper
 * under the reason's type. The action has no preview or settings detail and never runs a chain,
 * and checkCondition returns false even after posting.
 */
package fennevio.apps.blacklist.actions;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;
import fennevio.apps.blacklist.notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class LedNotificationAction extends AbstractConditionalAction {
    @Override
    protected boolean checkCondition(Reason reason, ActionParams params) {
        // A bare Notification carrying only FLAG_SHOW_LIGHTS: opaque green (0xff00ff00 as ARGB),
        // blinking 100 ms on and 100 ms off.
        final Notification n = new Notification();

        n.ledARGB = 0xff00ff00;
        n.flags = Notification.FLAG_SHOW_LIGHTS;
        n.ledOnMS = 100;
        n.ledOffMS = 100;

        // Posted with id 0 together with the reason's type.
        NotificationHelper.getInstance().notifyReason(0, reason.type, n);

        return false;
    }

    @Override
    protected View createPreviewDetail(Context ctx, ActionParams parms, View view, ViewGroup parent) {
        return null;
    }

    @Override
    protected View createSettingsDetail(Context ctx, ActionParams parms, View view, ViewGroup parent) {
        return null;
    }

    @Override
    protected boolean isDetailValid(ActionParams parms, View view) {
        return false;
    }

    @Override
    public void addIconIds(ActionParams parms, ArrayList<Integer> list) {
        addIconId(R.drawable.ic_action_stat_led, list);
    }

    @Override
    public boolean runChain(Reason reason, ActionParams parms, List<RawActionChainItem> items, ActionChain.Visitor visitor) {
        return false;
    }
}
