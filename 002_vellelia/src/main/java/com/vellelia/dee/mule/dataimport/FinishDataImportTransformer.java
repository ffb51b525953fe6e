/*
 * Decides at the end of a data import whether its data moves on. A DataImportTransformerContext
 * with any non-empty error list yields null and a warning log. When checkWarn is on, the same
 * happens for any warning bean flagged as processed. Otherwise the context's data is returned, and
 * any other payload passes through unchanged.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.dataimport.msgbean.AbstractMessageBean;

import java.util.Iterator;
import java.util.List;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

public class FinishDataImportTransformer extends AbstractTransformer {

  /**
   * When false, only errors block the data; warnings are never inspected.
   */
  private boolean checkWarn = false;

  @SuppressWarnings("unchecked")
  @Override
  protected Object doTransform(Object message, String encoding)
      throws TransformerException {
    if (message instanceof DataImportTransformerContext) {
      DataImportTransformerContext ditc = (DataImportTransformerContext) message;
      boolean isProcessed = false;
      Iterator<String> errorIt = ditc.getErrorsMap().keySet().iterator();
      while (errorIt.hasNext()) {
        String key = errorIt.next();
        List<AbstractMessageBean> errorBeans = (List) ditc.getErrorsMap().get(key);
        if ((errorBeans != null) && !errorBeans.isEmpty()) {
          isProcessed = true;
          break;
        }
      }
      if (checkWarn && !isProcessed) {
        Iterator<String> warnIt = ditc.getWarnsMap().keySet().iterator();
        while (warnIt.hasNext()) {
          String key = warnIt.next();
          List<AbstractMessageBean> warnBeans = (List) ditc.getWarnsMap().get(key);
          // The break ends only this list's loop, so later keys are still scanned; the result
          // stays true once isProcessed is set.
          for (int i = 0; i < warnBeans.size(); i++) {
            if (warnBeans.get(i).isProcessed()) {
              isProcessed = true;
              break;
            }
          }
        }
      }
      if (isProcessed) {
        logger.warn("Because of many warnings or errors, so the message [" + message.toString()
            + "] will not be processed.");
        return null;
      }
      return ((DataImportTransformerContext) message).getData();
    }
    return message;
  }

  public boolean isCheckWarn() {
    return checkWarn;
  }

  public void setCheckWarn(boolean checkWarn) {
    this.checkWarn = checkWarn;
  }

}
