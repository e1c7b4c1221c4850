/*
 * Maps each ActionType code to one shared Action instance, built when the class loads, and gives
 * callers either the typed action or its position among the registered codes.
 */
package fennevio.apps.blacklist.actions;

import android.util.SparseArray;

public class ActionRegistry {
	/**
	 * Eager singleton, so loading this class constructs all eight actions, including
	 * PrivateConversationAction's background thread.
	 */
	private static ActionRegistry instance = new ActionRegistry();

	private SparseArray<Action> actionsById = new SparseArray<Action>();

	/**
	 * Throws for an unregistered code. The cast to T is unchecked, so asking for the wrong
	 * subclass fails at the caller's assignment.
	 */
	public static <T extends Action> T getAction(ActionType type) {
		final Action action = instance.actionsById.get(type.typeCode);
		if (action == null) {
			throw new NullPointerException("Unknown action " + type);
		}
		return (T) action;
	}

	/**
	 * SparseArray keeps its keys sorted, so this is the code's rank (Block code 1 gives 0, Chain
	 * code 2 gives 1), or negative if the code is absent.
	 */
	public static int indexOf(ActionType type) {
		return instance.actionsById.indexOfKey(type.typeCode);
	}

	private ActionRegistry() {
		actionsById.put(ActionType.Block.typeCode, new ActionBlock());
		actionsById.put(ActionType.Chain.typeCode, new ActionLinkToChain());
		actionsById.put(ActionType.Notification.typeCode, new ActionNotification());
		actionsById.put(ActionType.SendSms.typeCode, new ActionSendSms());
		actionsById.put(ActionType.Vibrate.typeCode, new VibrateAction());
		actionsById.put(ActionType.PrivateConversation.typeCode, new PrivateConversationAction());
		actionsById.put(ActionType.LEDNotification.typeCode, new LedNotificationAction());
		actionsById.put(ActionType.Mute.typeCode, new ActionMute());
	}
}
