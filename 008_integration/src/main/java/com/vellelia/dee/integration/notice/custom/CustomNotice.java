/*
 * Adds to DeeNoticeType a type string, a noticeTame string and NoticeParameter definitions.
 */
package com.vellelia.dee.integration.notice.custom;

import com.vellelia.dee.integration.notice.DeeNoticeType;

public interface CustomNotice extends DeeNoticeType {

	public String noticeType();

	public String noticeTame();

	public NoticeParameter[] noticeParameter();

}
