package org.w3c.dom.a;

public class c extends RuntimeException {
	public short a;

	public c(short code, String message) {
		super(message);
		this.a = code;
	}
}
