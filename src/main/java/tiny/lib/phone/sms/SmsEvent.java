/*
 * Turns a ByteCodec into a sender and a text by parsing each PDU with SmsMessage. It keeps one
 * ByteCodec per PDU so that each part can get its own verdict. create builds a bare event, with no
 * parts, for checks made when there is no live message.
 */
package tiny.lib.phone.sms;

import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed message: sender, text, and the raw parts that each get the verdict.
 */
public class SmsEvent {
    public String number;
    public String body;
    public boolean isMms;
    public boolean blocked;
    public boolean handled;
    public final List<ByteCodec> parts = new ArrayList<ByteCodec>();

    /**
     * Null when a PDU does not parse. The text of all parts is joined in order.
     */
    public static SmsEvent fromCodec(final ByteCodec codec) {
        final SmsEvent sms = new SmsEvent();
        final StringBuilder body = new StringBuilder();

        try {
            for (int i = 0; i < codec.pdus.size(); i++) {
                // A null result or a failed parse on any single part discards the whole message.
                final SmsMessage message = SmsMessage.createFromPdu(codec.pdus.get(i), codec.format);
                if (message == null || message.getMessageBody() == null)
                    return null;

                // Each part overwrites the number, so the last part's sender is the one kept.
                sms.number = message.getOriginatingAddress();
                body.append(message.getMessageBody());
                // A single-PDU message is kept as it is. With several PDUs, each part is a copy
                // that holds just its own PDU.
                sms.parts.add(codec.pdus.size() == 1 ? codec : codec.part(i));
            }
        }
        catch (RuntimeException e) {
            return null;
        }

        // A message with no PDUs also gives null.
        if (sms.parts.isEmpty())
            return null;

        sms.body = body.toString();
        sms.isMms = codec.kind == ByteCodec.KIND_MMS;
        sms.blocked = codec.blocked;
        sms.handled = codec.handled;
        return sms;
    }

    /**
     * A message with no raw parts, for matching outside a live message.
     */
    public static SmsEvent create(final String number, final String text) {
        // parts stays empty and blocked stays false.
        final SmsEvent sms = new SmsEvent();
        sms.number = number;
        sms.body = text;
        return sms;
    }

    @Override
    public String toString() {
        return "SmsEvent{n=" + number + ", body=" + body + ", parts=" + parts.size() + "}";
    }
}
