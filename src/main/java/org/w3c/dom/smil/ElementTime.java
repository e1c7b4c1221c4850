/*
 * Timing contract of a timed element: begin and end lists, duration, fill, repeat and restart
 * settings as getter and setter pairs, plus calls that begin, end, pause, resume or seek it.
 */
package org.w3c.dom.smil;

public interface ElementTime {
	boolean beginElement();

	boolean endElement();

	TimeList getBegin();

	float getDur();

	TimeList getEnd();

	short getFill();

	short getFillDefault();

	float getRepeatCount();

	float getRepeatDur();

	short getRestart();

	void pauseElement();

	void resumeElement();

	void seekElement(float seekTo);

	void setBegin(TimeList begin);

	void setDur(float dur);

	void setEnd(TimeList end);

	void setFill(short fill);

	void setFillDefault(short fillDefault);

	void setRepeatCount(float repeatCount);

	void setRepeatDur(float repeatDur);

	void setRestart(short restart);
}
