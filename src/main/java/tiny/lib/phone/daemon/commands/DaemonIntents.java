/*
 * Builds the two intents that carry the app's verdict back to the daemon, one for calls and one
 * for messages. DaemonService.applyVerdict tells them apart by their action.
 */
package tiny.lib.phone.daemon.commands;

import android.content.Intent;
import android.os.Bundle;

import tiny.lib.phone.calls.CallAction;

/**
 * The verdicts the app sends back to the daemon.
 */
public class DaemonIntents {
    public static final String ACTION_CALL_RESULT = "DaemonIntents.ACTION_CALL_RESULT";
    public static final String ACTION_SMS_RESULT = "DaemonIntents.ACTION_SMS_RESULT";

    public static Intent build(final String key, final CallAction action) {
        // action goes as CallAction.value. The daemon decodes it with fromValue, and a missing
        // action reads as 0, which is None.
        return new Intent(ACTION_CALL_RESULT).putExtra("key", key).putExtra("action", action.value).putExtra("id", 1);
    }

    /**
     * encoded is a message's ByteCodec.encode.
     */
    public static Intent build(final Bundle encoded) {
        // The daemon reads the block flag that ByteCodec.encode put in these extras.
        return new Intent(ACTION_SMS_RESULT).putExtras(encoded);
    }
}
