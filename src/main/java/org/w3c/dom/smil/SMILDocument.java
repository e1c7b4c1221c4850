/*
 * A DOM document that gives access to its SMIL body and layout elements.
 */
package org.w3c.dom.smil;

import org.w3c.dom.Document;

public interface SMILDocument
extends Document, ElementSequentialTimeContainer {
	SMILElement getBody();

	SMILLayoutElement getLayout();
}
