/*
 * Plain string tags for message processor configuration kinds and template page kinds; every value
 * is lower case except GGPZTransformer, which an exact equals must match in its mixed case.
 */
package com.vellelia.dee.web.deploy.constant;

public class MpBTypeConstant {
	// 消息处理器的配置类型
	// 起用,未起用数据转换器类型
	public static final String INBOUNDTYPE = "inbound";
	public static final String OUTBOUNDTYPE = "outbound";
	public static final String TRANSFORMER_AUTYPE = "transformer_au";
	public static final String TRANSFORMER_UNAUTYPE = "transformer_unau";
	public static final String TRANSFORMER_CUSTOM = "transformer_custom";
	public static final String GGPZTRANSFORMERTYPE = "GGPZTransformer";
	// 标准模板界面,(包含标准模板,高级转换,标准示例映射配置)
	public static final String CUSTEMTEMPLATETYPE = "custemtemplate";// 定制模板
	public static final String STANDARDTEMPLATETYPE = "standardtemplate";// 标准模板

}
