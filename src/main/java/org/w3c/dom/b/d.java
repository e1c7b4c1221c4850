package org.w3c.dom.b;

public interface d {
	boolean beginElement();

	boolean endElement();

	q getBegin();

	float getDur();

	q getEnd();

	short getFill();

	short getFillDefault();

	float getRepeatCount();

	float getRepeatDur();

	short getRestart();

	void pauseElement();

	void resumeElement();

	void seekElement(float seekTo);

	void setBegin(q begin);

	void setDur(float dur);

	void setEnd(q end);

	void setFill(short fill);

	void setFillDefault(short fillDefault);

	void setRepeatCount(float repeatCount);

	void setRepeatDur(float repeatDur);

	void setRestart(short restart);
}
