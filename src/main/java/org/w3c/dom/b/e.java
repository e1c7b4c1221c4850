package org.w3c.dom.b;

import org.w3c.dom.NodeList;

public interface e
extends d {
	NodeList getActiveChildrenAt(float instant);

	NodeList getTimeChildren();
}
