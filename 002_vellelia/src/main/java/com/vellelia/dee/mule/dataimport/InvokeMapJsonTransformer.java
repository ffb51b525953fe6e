/*
 * Turns a Mule message payload into an argument array for invoking a named method. A list made
 * only of maps is first passed through IgnoreCaseListOfMap with setIsIgnoreCase(false). The
 * payload is then serialized to JSON unless json is false. The session, corp, user and role
 * settings are each either evaluated against the message as "#[" expressions or taken directly,
 * and whether a session value is found decides which of two array layouts is returned.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.listofmap.IgnoreCaseListOfMap;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.dee.mule.variables.VariableUtil;

import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.mule.util.compression.GZipCompression;

/**
 * 将payload转换为json并组装调用参数。
 */
public class InvokeMapJsonTransformer extends AbstractMessageTransformer {

  // 需要执行的方法名
  private String methodName;

  // 是否需要转换成json格式
  private boolean json = true;
  // 是否在一个事务内执行
  private boolean oneTransaction = true;
  // 是否在报错时不抛出异常
  private boolean ignoreException = false;
  // 控制台打印
  private boolean isSystemOut = false;
  /**
   * When true, a null or NullPayload payload raises a TransformerException; when false, the
   * message itself is returned instead of a parameter array.
   */
  private boolean careEmpty = false;

  /**
   * A value starting with "#[" is evaluated as an expression against the message; any other value
   * is the name passed to VariableUtil.getVariable.
   */
  private String sessionId = "";

  /**
   * Each of these three is evaluated if it starts with "#[", used as is otherwise, and passed as
   * null when unset.
   */
  private String corpCode;
  private String userCode;
  private String roleCode;


  public Object transformMessage(MuleMessage message, String encoding)
      throws TransformerException {
    Object mg = message.getPayload();
    // Both Mule's NullPayload marker and a plain null count as an empty payload.
    if ((mg instanceof NullPayload) || (mg == null)) {
      if (careEmpty) {
        throw new TransformerException(MessageFactory.createStaticMessage("payload内容为空，请检查"));
      } else {
        return message;
      }
    } else {
      if (mg instanceof List) {
        List payloadList = (List) mg;
        boolean isIgnoreCase = true;
        // An empty list leaves the flag true, so it still goes through the list-of-map
        // transformer.
        for (int i = 0; i < payloadList.size(); i++) {
          if (!(payloadList.get(i) instanceof Map)) {
            isIgnoreCase = false;
            break;
          }
        }
        if (isIgnoreCase) {
          IgnoreCaseListOfMap isl = new IgnoreCaseListOfMap();
          isl.setIsIgnoreCase(false);
          // The list-of-map transformer is given a new DefaultMuleMessage built from this message,
          // and only the payload of its result replaces mg.
          mg = ((MuleMessage) isl.transformMessage(new DefaultMuleMessage(message), encoding)).getPayload();
        }
      }
      // 获取session
      Object session = null;
      if (sessionId.startsWith("#[")) {
        session = muleContext.getExpressionManager().evaluate(sessionId, message);
      } else {
        session = VariableUtil.getVariable(message, sessionId);
      }

      Object scorpCode = null;
      if (corpCode != null) {
        if (corpCode.startsWith("#[")) {
          scorpCode = muleContext.getExpressionManager().evaluate(corpCode, message);
        } else {
          scorpCode = corpCode;
        }
      }
      Object suserCode = null;
      if (userCode != null) {
        if (userCode.startsWith("#[")) {
          suserCode = muleContext.getExpressionManager().evaluate(userCode, message);
        } else {
          suserCode = userCode;
        }
      }

      Object sroleCode = null;
      if (roleCode != null) {
        if (roleCode.startsWith("#[")) {
          sroleCode = muleContext.getExpressionManager().evaluate(roleCode, message);
        } else {
          sroleCode = roleCode;
        }
      }
      Object saveMessage = "";
      if (json) {
        saveMessage = JSONUtil.toJson(mg);
        // The JSON text is printed to standard output before the parameter array is built.
        if (isSystemOut) {
          System.out.println(saveMessage);
        }
        try {
          GZipCompression gzc = new GZipCompression();
          byte[] bytes = ((String) saveMessage).getBytes("UTF-8");
          gzc.compressByteArray(bytes);
        } catch (Exception e) {
        }
      } else {
        saveMessage = mg;
      }
      Object[] params = null;
      // With no session the result is [methodName, [payload, oneTransaction, ignoreException,
      // corp, user, role]]. With a session it is [session, methodName, [payload, oneTransaction,
      // ignoreException]], and the three codes are not passed. For example, session "s1" and
      // methodName "save" with default flags give {"s1", "save", {json, true, false}}.
      if (null == session) {
        params = new Object[2];
        params[0] = methodName;
        params[1] =
            new Object[]{saveMessage, oneTransaction, ignoreException, scorpCode, suserCode,
                sroleCode};
      } else {
        params = new Object[3];
        params[0] = session;
        params[1] = methodName;
        params[2] = new Object[]{saveMessage, oneTransaction, ignoreException};
      }
      return params;
    }
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public boolean isIgnoreException() {
    return ignoreException;
  }

  public void setIgnoreException(boolean ignoreException) {
    this.ignoreException = ignoreException;
  }

  public boolean isOneTransaction() {
    return oneTransaction;
  }

  public void setOneTransaction(boolean oneTransaction) {
    this.oneTransaction = oneTransaction;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Accepts either a "#[" expression or a variable name; the default empty string goes through the
   * variable lookup.
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public boolean isSystemOut() {
    return isSystemOut;
  }

  public void setSystemOut(boolean isSystemOut) {
    this.isSystemOut = isSystemOut;
  }

  public String getCorpCode() {
    return corpCode;
  }

  public void setCorpCode(String corpCode) {
    this.corpCode = corpCode;
  }

  public String getRoleCode() {
    return roleCode;
  }

  public void setRoleCode(String roleCode) {
    this.roleCode = roleCode;
  }

  public String getUserCode() {
    return userCode;
  }

  public void setUserCode(String userCode) {
    this.userCode = userCode;
  }

  public boolean isCareEmpty() {
    return careEmpty;
  }

  public void setCareEmpty(boolean careEmpty) {
    this.careEmpty = careEmpty;
  }

  public boolean isJson() {
    return json;
  }

  /**
   * Setting this to false sends the payload object as it stands, after any list-of-map conversion,
   * instead of its JSON text.
   */
  public void setJson(boolean json) {
    this.json = json;
  }

}
