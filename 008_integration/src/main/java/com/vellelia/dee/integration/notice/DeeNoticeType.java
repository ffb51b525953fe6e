/*
 * Contract for a notice channel: init configures it from name/value maps, then sendNotice delivers
 * the text.
 */
package com.vellelia.dee.integration.notice;

import java.util.List;
import java.util.Map;

/**
 * 通知发送接口
 */
public interface DeeNoticeType {
    public void init(List<Map> lm);
    public void sendNotice(String content);
}
