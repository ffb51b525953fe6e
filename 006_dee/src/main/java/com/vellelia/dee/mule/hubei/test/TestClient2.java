/*
 * Starts 100 Post threads that share one CountDownLatch. It prints the elapsed time twice: once
 * right after all threads are started, and again after the latch reaches zero.
 */
package com.vellelia.dee.mule.hubei.test;

import java.util.concurrent.CountDownLatch;

public class TestClient2 {
	public static void main(String[] args) {
		
		int numThred = 100;
		CountDownLatch threadSignal = new CountDownLatch(numThred);// 初始化countDown
		long time = System.currentTimeMillis();
		for (int i = 0; i < numThred; i++) {
			Thread t = new Post(threadSignal);
			t.start();
		}

		long time2 = System.currentTimeMillis();
		// This figure covers only starting the threads, not the work they do.
		System.out.println(numThred+"线程并发用时"+ (time2 -time));
		try {
			// Returns only after the latch has been counted down 100 times.
			threadSignal.await();// 等待所有线程完成 ，否则会一直阻塞
			long time3 = System.currentTimeMillis();
			System.out.println(Thread.currentThread().getName()+"结束."+"所有线程执行完用时"+ (time3 -time));
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
