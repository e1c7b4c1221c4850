package org.w3c.dom.b;

public interface i
extends d, g {
	String getSrc();

	void setSrc(String src);
}
