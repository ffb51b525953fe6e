package com.vellelia.dee.timing;

/**
 * 	Task type marker for stateful tasks
 */
public interface IStateful{
}
