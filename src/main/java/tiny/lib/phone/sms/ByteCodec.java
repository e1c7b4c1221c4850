/*
 * Carries a raw message and its state between the daemon and the app as Bundle extras under type
 * "sms". toBundle and fromBundle use the same keys, with the PDUs stored as pdu0, pdu1 and so on.
 * DaemonService.onSms fills it, and SmsEvent parses its PDUs. encode adds the verdict flag, and
 * part splits off one PDU as a message of its own.
 */
package tiny.lib.phone.sms;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A message as the daemon takes it from the radio: its raw PDUs and what the daemon knows of it.
 * encode gives the extras of the verdict that sends it back.
 */
public class ByteCodec {
    public static final int KIND_TEXT = 1;
    public static final int KIND_MULTIPART = 2;
    public static final int KIND_BINARY = 3;
    public static final int KIND_MMS = 4;

    public int requestId;
    /**
     * Holds one of the KIND_ constants. onSms sets TEXT or MULTIPART according to the PDU count.
     */
    public int kind;
    public boolean isNew;
    public boolean blocked;
    public boolean handled;
    /**
     * The PDU format that is passed to SmsMessage.createFromPdu.
     */
    public String format;
    public ArrayList<byte[]> pdus = new ArrayList<byte[]>();

    /**
     * Null when the extras are missing or are not a message.
     */
    public static ByteCodec fromBundle(final Bundle extras) {
        if (extras == null || !"sms".equals(extras.getString("type")))
            return null;

        final ByteCodec codec = new ByteCodec();
        codec.requestId = extras.getInt("requestId");
        codec.kind = extras.getInt("kind");
        codec.isNew = extras.getBoolean("isNew");
        codec.blocked = extras.getBoolean("blocked");
        codec.handled = extras.getBoolean("handled");
        codec.format = extras.getString("format");

        // Reads from pdu0 upward and stops at the first missing index, so a gap would drop every
        // later PDU.
        for (int i = 0; extras.containsKey("pdu" + i); i++)
            codec.pdus.add(extras.getByteArray("pdu" + i));

        return codec;
    }

    public Bundle toBundle() {
        final Bundle extras = new Bundle();
        extras.putString("type", "sms");
        extras.putInt("requestId", requestId);
        extras.putInt("kind", kind);
        extras.putBoolean("isNew", isNew);
        extras.putBoolean("blocked", blocked);
        extras.putBoolean("handled", handled);
        extras.putString("format", format);

        // Indexes run densely from 0, which is what fromBundle expects.
        for (int i = 0; i < pdus.size(); i++)
            extras.putByteArray("pdu" + i, pdus.get(i));

        return extras;
    }

    /**
     * The verdict: block true swallows the message, false delivers it.
     */
    public Bundle encode(final boolean block) {
        // The verdict carries the whole message as well as the flag.
        final Bundle extras = toBundle();
        extras.putBoolean("block", block);
        return extras;
    }

    /**
     * The same message holding only its PDU at index.
     */
    public ByteCodec part(final int index) {
        // The round trip through a Bundle copies the fields into a new ByteCodec with its own PDU
        // list, so clearing that list leaves this message's list intact.
        final ByteCodec part = fromBundle(toBundle());
        // Each part on its own counts as a plain text message.
        part.kind = KIND_TEXT;
        part.pdus.clear();
        // An index outside the PDU list throws IndexOutOfBoundsException.
        part.pdus.add(pdus.get(index));
        return part;
    }

    public boolean isNewMessage() {
        return isNew;
    }

    public boolean isTextSms() {
        // MMS counts as text here as well.
        return kind == KIND_TEXT || kind == KIND_MMS;
    }

    public boolean isMultipartSms() {
        return kind == KIND_MULTIPART;
    }

    public boolean isBinary() {
        return kind == KIND_BINARY;
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public String toString() {
        return "ByteCodec{id=" + requestId + ", kind=" + kind + ", new=" + isNew + ", parts=" + pdus.size() + "}";
    }
}
