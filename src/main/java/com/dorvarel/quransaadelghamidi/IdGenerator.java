package com.dorvarel.quransaadelghamidi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so an intent never takes over the
 * extras of an earlier one. The count starts from the clock, so a new process does not repeat the
 * codes of an earlier one either.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
