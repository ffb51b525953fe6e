/*
 * DeeTimeJobs variant whose job data Quartz persists, with no concurrent runs per job.
 */
package com.vellelia.dee.integration.timingtask;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class StatefulDeeTimeJobs extends DeeTimeJobs {

}
