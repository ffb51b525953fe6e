/*
 * Extracts one value from a ChainResult. It takes the results recorded under transformerName and
 * returns the first result, or, when that first result is a List, its element at the 1-based
 * indexOfValue. Any payload that is not a ChainResult is rejected with a TransformerException.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.mule.common.transformer.chain.ChainResult;
import com.vellelia.dee.mule.common.transformer.chain.ChainTransformerResult;

import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class GainRealMessageFromChainResult extends AbstractTransformer {
	
	private String transformerName;
	
	//获取payload中的真正value，默认为1
	private int indexOfValue = 1;

	@Override
	protected Object doTransform(Object src, String arg1) throws TransformerException {
		if(src instanceof ChainResult){
			List chainResult = ((ChainTransformerResult)((ChainResult)src).getResultMap().get(transformerName)).getResults();
			Object realMessage = null;
			// An empty or null result list gives a null payload rather than an error.
			if(chainResult == null || chainResult.isEmpty()){
				return null;
			}
			if(chainResult.get(0) instanceof List){
				// With indexOfValue 2, a first result of size 1 returns null, while one of size 3
				// returns its element at index 1.
				if(((List)chainResult.get(0)).size() < indexOfValue){
					return null;
				}
				realMessage = ((List)chainResult.get(0)).get(indexOfValue-1);
			}else{
				realMessage = chainResult.get(0);
			}
			return realMessage;
		}else{
			throw new TransformerException(
					MessageFactory.createStaticMessage("error to gain real message.[TransformerName:" + getName() + "]"), new UnsupportedDataTypeException());
		}
	}

	public String getTransformerName() {
		return transformerName;
	}

	public void setTransformerName(String transformerName) {
		this.transformerName = transformerName;
	}

	public int getIndexOfValue() {
		return indexOfValue;
	}

	public void setIndexOfValue(int indexOfValue) {
		this.indexOfValue = indexOfValue;
	}
}
