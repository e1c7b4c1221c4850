package org.w3c.dom.b;

import org.w3c.dom.Document;

public interface f
extends Document, c {
	g getBody();

	h getLayout();
}
