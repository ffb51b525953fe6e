/*
 * Runs the configured script once for every record the base class reaches. The script sees the
 * record as currentRecord and the ancestor map built by getMixAllMap as parentMixMap. Both process
 * overloads behave the same and leave the context unused. A script failure becomes a
 * TransformerException that propagates through the walk and stops it.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.himalaya.util.script.Engine;
import com.vellelia.himalaya.util.script.EngineException;

import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;

/**
 * 数据脚本处理<br>
 * 
 *
 */
public class DataCombineScripTransformer extends AbstractDataImportTransformer{
	
	/**
	 * 对每条记录执行的脚本
	 */
	private String script;

	
	@Override
	public void process(DataImportTransformerContext context,
			Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) throws TransformerException {
		Map mixMap = getMixAllMap(currentRecord, parentRecords);
		// A new Engine is created for every record.
		Engine engine = new Engine();
		engine.addObject("currentRecord", currentRecord);
		engine.addObject("parentMixMap", mixMap);
		try {
			engine.evaluateString(script);
		} catch (EngineException e) {
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		
	}

	@Override
	public void process(Map<String, Object> currentRecord,
			List<Map<String, Object>> parentRecords) throws TransformerException {
		Map mixMap = getMixAllMap(currentRecord, parentRecords);
		Engine engine = new Engine();
		engine.addObject("currentRecord", currentRecord);
		engine.addObject("parentMixMap", mixMap);
		try {
			engine.evaluateString(script);
		} catch (EngineException e) {
			throw new TransformerException(
					MessageFactory.createStaticMessage(e.getMessage()), e);
		}
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
