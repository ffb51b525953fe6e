package com.vellelia.dee.timing;

/**
 *	Stateful Job Execution Program
 *	Multiple Concurrent threads of the same task do not run
 *	
 */
public interface IStatefulJobProgram extends IJobProgram,IStateful  {
	
}
