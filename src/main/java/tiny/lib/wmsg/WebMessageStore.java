/*
 * Maps one row of the web_messages table to public columns: the message id, its stored script
 * text, the time of its last show and how many times it was shown.
 */
package tiny.lib.wmsg;

import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;

/**
 * A web message as it is kept between its fetch and its shows: the script text and how often and
 * when it was last shown.
 */
@Table(name = "web_messages")
public class WebMessageStore extends PersistentDbObject {
	@Column
	public long messageId;
	@Column
	public String data;
	@Column
	public long lastShow;
	@Column
	public int showCount;
}
