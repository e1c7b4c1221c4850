package org.w3c.dom.a;

public interface b_2 {
}
