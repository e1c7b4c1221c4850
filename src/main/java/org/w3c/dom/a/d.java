package org.w3c.dom.a;

public interface d {
	void handleEvent(b_2 event);
}
