/*
 * Fixed-size circular queue of AWT events shared between threads. Readers wait on the monitor
 * while it is empty, and writers wake them.
 */
package paintcenter;

import java.awt.Event;

class EventBuffer {
    int m_posMax;
    int     m_size;
    int    m_count;
	int   m_posPut;
	int   m_posGet;
    Event[] m_eb;

	public EventBuffer(int size) {
		m_eb  = new Event[size];
        m_size = size;
        m_posMax = m_size - 1;
		m_count  = 0;
		m_posPut = 0;
		m_posGet = 0;
	}
	/**
	 * Blocks once while empty. After a notify or an interrupt it returns the current count, which
	 * can still be zero.
	 */
	public synchronized int count() {
		if (m_count == 0) {
			try {
			      wait();
			} catch (InterruptedException e) { }
			return m_count;
		}
		return m_count;
	}

	public synchronized Event getPt() {
		if (m_count == 0) {
			try {
			      wait();
			} catch (InterruptedException e) { }
		}
		Event p = m_eb[m_posGet];
		--m_count;
		m_posGet = ++m_posGet % m_size;
		return p;
	}
	public synchronized void putPt(Event p) {
		if (m_count == m_size) // buffer full: the event is dropped
			return;
		m_eb[m_posPut] = p;
		m_posPut = ++m_posPut % m_size;
		++m_count;
		// Wakes readers only on the empty-to-one transition, because only then can any of them be
		// waiting.
		if (m_count == 1) {
			notifyAll();
		}
	}
    
}//class EventBuffer
