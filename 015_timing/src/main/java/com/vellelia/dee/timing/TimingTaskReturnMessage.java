/*
 * Holds a job run's outcome: an error flag, the Mule reply and an exception. The abstract job
 * programs read these to judge success and choose the log message.
 */
package com.vellelia.dee.timing;

import org.mule.api.MuleMessage;

public class TimingTaskReturnMessage {
  /**
   * When true, exception must be set too.
   */
  boolean muleContextIsError;

  MuleMessage muleReturnMessage;

  Exception exception;

  public boolean isMuleContextIsError() {
    return muleContextIsError;
  }

  public void setMuleContextIsError(boolean muleContextIsError) {
    this.muleContextIsError = muleContextIsError;
  }

  public MuleMessage getMuleReturnMessage() {
    return muleReturnMessage;
  }

  public void setMuleReturnMessage(MuleMessage muleReturnMessage) {
    this.muleReturnMessage = muleReturnMessage;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

}
