/*
 * A thread that prints its id about once a second in batches of ten, repeating until the interrupt
 * check at the top of its loop returns true.
 */
package com.vellelia.dee.mule.hubei.test;

class TestThread extends Thread {

	@Override
	public void run(){

		while(!this.interrupted()){
			
		    for(int i = 0 ; i < 10; i++){
		
		  
		System.out.println("thread函数正在运行"+this.getId());
		  //延时1秒
		try {
			this.sleep(1000);
		} catch (InterruptedException e) {
		}

		} 
		}
	}

}
