/*
 * A timed element that also exposes its timed children, all or those active at an instant.
 */
package org.w3c.dom.smil;

import org.w3c.dom.NodeList;

public interface ElementTimeContainer
extends ElementTime {
	NodeList getActiveChildrenAt(float instant);

	NodeList getTimeChildren();
}
