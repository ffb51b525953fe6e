/*
 * Sends a message payload to an HTTP address as XStream-serialized text. A List payload is split
 * up, and each element is handed to the TaskExecutor as its own BokeDeePostThread, so those posts
 * run asynchronously. Any other payload is posted synchronously with BokeDeePost. The payload
 * itself is returned.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.http.BokeDeePost;
import com.vellelia.dee.integration.transformer.http.BokeDeePostThread;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.task.TaskExecutor;

/**
 * 分包分发HTTP请求.
 * 
 */
public class DispatchHttpMutiThreadTransformer implements DeeTransformer {

  /**
   * List数据逐条异步分发，其他数据同步发送
   */
  @Override
  public Object execute(final MessageProxy message, Map<String,Object> properties) throws Throwable {
    String httpUrl = (String) properties.get("dispatchService");
    TaskExecutor taskExecutor = (TaskExecutor) properties.get("taskExecutor");
    // useList is unboxed where it is tested, so it must be present in properties.
    Boolean useList = (Boolean)properties.get("useList");
    if (message.getPayload() == null){
      throw new RuntimeException("当前transformer["+this.getClass().getName()+"] 不支持数据类型为[null]的数据");
    }



    if (message.getPayload() instanceof List){
      List dl = (List)message.getPayload();
      for (int i = 0; i < dl.size(); i++) {
        // With useList, each element is sent inside a one-element list; for example, payload [a,
        // b] produces two posts, [a] and [b]. Each element must be Serializable.
        if (useList){
          List list = new ArrayList();
          list.add(dl.get(i));
          BokeDeePostThread t = new BokeDeePostThread();
          t.setUrl(httpUrl);
          t.setVo(ObjectEncodingHelper.toXStream((Serializable)list));
          taskExecutor.execute(t);
        }else{
          BokeDeePostThread t = new BokeDeePostThread();
          t.setUrl(httpUrl);
          t.setVo(ObjectEncodingHelper.toXStream((Serializable)dl.get(i)));
          taskExecutor.execute(t);
        }
      }
    }else {
      BokeDeePost bdp = new BokeDeePost();
      if (useList){
        List list = new ArrayList();
        list.add(message.getPayload());
        bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
      }else{
        bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) message.getPayload()));
      }
    }
    return message.getPayload();
  }

}
