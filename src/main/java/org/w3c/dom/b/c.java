package org.w3c.dom.b;

public interface c {
}
