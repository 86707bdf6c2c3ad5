package com.quatevio.android.udm;

import java.util.concurrent.Semaphore;

/*
 * This is a semaphore that can only have up to 1 permit. It has better
 * functionality than the standard Java Semaphore object.
 * 
 * In the standard Semaphore implementation, if you call release() more than
 * once without an intervening call to acquire() or tryAcquire(), then the
 * permit count can exceed 1.
 */

public class SinglePermitSemaphore extends Semaphore {
	
	private Semaphore stateLock = new Semaphore(1, true);
	/**
	 * 0 after a permit is taken, 1 after a release. release adds a permit only when none is
	 * available, read from the count itself, so repeated releases never push it above one.
	 */
	private int permitState;

	public SinglePermitSemaphore(int permits) {
		super(permits);
		permitState = 1;
	}

	public SinglePermitSemaphore(int permits, boolean fair) {
		super(permits, fair);
		permitState = 1;
	}
	@Override
	public void acquire () throws InterruptedException {
		super.acquire();
		// The blocking wait happens before stateLock is taken, so a waiting acquirer never holds
		// stateLock and a release can still get in.
		stateLock.acquireUninterruptibly();
		permitState = 0;
		stateLock.release();
	}
	
	@Override
	public void acquireUninterruptibly() {
		super.acquireUninterruptibly();
		stateLock.acquireUninterruptibly();
		permitState = 0;
		stateLock.release();
	}
	
	@Override
	public boolean tryAcquire() {
		boolean got_permit;
		stateLock.acquireUninterruptibly();
		// Taking the permit inside stateLock makes it and the state change atomic with respect to
		// release.
		got_permit = super.tryAcquire();
		if (got_permit) {
			permitState = 0;
		}
		stateLock.release();
		return got_permit;
	}
	
	@Override
	public void release() {
		stateLock.acquireUninterruptibly();
		if (availablePermits() == 0) {
			super.release();
		}
		permitState = 1;
		stateLock.release();
	}

}
