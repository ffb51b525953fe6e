package com.vellelia.dee.timing;

/**
 *	Job Execution Program
 *	
 */
public interface IJobProgram {
	
	/**
	 *	Execution Program
	 */
	public void execute(IJobContext jobContext);
	/**
	 *	Undo Program
	 */
	public void cancel(IJobContext jobContext);
}
