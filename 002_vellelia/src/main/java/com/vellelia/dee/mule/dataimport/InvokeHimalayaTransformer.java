/*
 * Packs the incoming payload into a three-element invocation array of className, methodName and an
 * argument array. With xstream on, the payload is cast to Serializable and encoded by
 * ObjectEncodingHelper.toXStream; with it off, the payload is used as is. A NullPayload becomes an
 * empty string.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transport.NullPayload;

public class InvokeHimalayaTransformer extends AbstractTransformer {
  private String className;

  private String methodName;
  // 是否进行序列化
  private boolean xstream = true;

  @Override
  protected Object doTransform(Object message, String encode)
      throws TransformerException {
    String gc = null;
    Object message2Save = "";
    if (!(message instanceof NullPayload)) {
      if (xstream) {
        // A payload that does not implement Serializable fails here with a ClassCastException.
        message2Save = ObjectEncodingHelper.toXStream((Serializable) message);
      } else {
        message2Save = message;
      }
    }
    logger.info("全局配置为" + gc);
    Object[] params = new Object[3];
    params[0] = className;
    params[1] = methodName;
    if (gc != null) {
      params[2] = new Object[]{message2Save, gc};
    } else {
      params[2] = new Object[]{message2Save};
    }
    return params;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public boolean isXstream() {
    return xstream;
  }

  public void setXstream(boolean xstream) {
    this.xstream = xstream;
  }

}
