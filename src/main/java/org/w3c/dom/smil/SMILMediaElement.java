/*
 * A timed SMIL element that also carries a source reference, read and written as a string.
 */
package org.w3c.dom.smil;

public interface SMILMediaElement
extends ElementTime, SMILElement {
	String getSrc();

	void setSrc(String src);
}
