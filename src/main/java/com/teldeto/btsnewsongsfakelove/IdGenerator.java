/*
 * Returns 1, 2, 3 and so on across threads, using an atomic counter instead of a lock.
 */
package com.teldeto.btsnewsongsfakelove;

import java.util.concurrent.atomic.AtomicInteger;

/**	Hands out request codes, a new one each call.	*/
public class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	static int next() {
		return next.getAndIncrement();
	}
}
