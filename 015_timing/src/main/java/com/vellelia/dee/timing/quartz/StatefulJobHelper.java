/*
 * Runs JobHelper as a Quartz StatefulJob; IStateful programs get this class.
 */
package com.vellelia.dee.timing.quartz;

import org.quartz.StatefulJob;

public class StatefulJobHelper extends JobHelper implements StatefulJob {

}
