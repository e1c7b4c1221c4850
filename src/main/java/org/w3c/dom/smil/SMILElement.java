/*
 * An empty marker type for SMIL elements, such as the document body.
 */
package org.w3c.dom.smil;

public interface SMILElement {
}
