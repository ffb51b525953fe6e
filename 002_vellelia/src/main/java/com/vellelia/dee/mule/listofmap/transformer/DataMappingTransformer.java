/*
 * Runs a sequence of list-of-map operations, described by a Structure, on one message.
 * transformMessage checks the payload type and has StrategyParser turn the structure into
 * strategies. It then builds the matching transformer from each strategy's settings, in order, and
 * runs it on the same message. Each transformer reads its source variable and saves its target
 * variable, so a strategy can use what an earlier one saved.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.listofmap.strategy.GroupStrategy;
import com.vellelia.dee.mule.listofmap.strategy.JoinStrategy;
import com.vellelia.dee.mule.listofmap.strategy.SplitStrategic;
import com.vellelia.dee.mule.listofmap.strategy.Strategy;
import com.vellelia.dee.mule.listofmap.strategy.StrategyParser;
import com.vellelia.dee.mule.listofmap.strategy.Structure;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class DataMappingTransformer extends AbstractMessageTransformer {

	private Structure structure;

	public Structure getStructure() {
		return structure;
	}

	public void setStructure(Structure structure) {
		this.structure = structure;
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		Object payload = message.getPayload();
		// Only Map and List payloads are accepted, and anything else fails before any strategy
		// runs.
		if (!(payload instanceof Map) && !(payload instanceof List)) {
			throw new TransformerException(
					MessageFactory.createStaticMessage("当前transformer不支持数据类型[" + payload.getClass() + "]"));
		}
		List<Strategy> strategies = StrategyParser.parseStructure(structure);
		if (!strategies.isEmpty()) {
			for (Strategy strategy : strategies) {
				// group and ungroup match their operator in any case, while select, delete, split
				// and join must match exactly. A strategy with any other operator is skipped.
				if ("group".equalsIgnoreCase(strategy.getOperator())) {
					DataGroup group = new DataGroup();
					group.setDataPath(strategy.getDataPath());
					group.setSource(strategy.getSource());
					group.setTarget(strategy.getTarget());
					group.setFields(strategy.getFields());
					// The cast requires a strategy whose operator is group to be a GroupStrategy.
					// Split and join likewise require SplitStrategic and JoinStrategy.
					group.setSubField(((GroupStrategy) strategy).getDetailField());
					group.transform(message);
				} else if ("select".equals(strategy.getOperator())) {
					DataSelect select = new DataSelect();
					select.setDataPath(strategy.getDataPath());
					select.setFields(strategy.getFields());
					select.setSource(strategy.getSource());
					select.setTarget(strategy.getTarget());
					select.transform(message);
				} else if ("delete".equals(strategy.getOperator())) {
					DataDeleteColumn delete = new DataDeleteColumn(strategy.getDataPath(), strategy.getSource(),
							strategy.getTarget(), strategy.getFields());
					delete.transform(message);
				} else if ("split".equals(strategy.getOperator())) {
					DataSplit split = new DataSplit(strategy.getDataPath(), strategy.getSource(), strategy.getTarget(),
							strategy.getFields());
					split.setSplitMap(((SplitStrategic) strategy).getSplitMap());
					// split, join and ungroup call transformMessage directly, while group, select and
					// delete go through transform.
					split.transformMessage(message, outputEncoding);
				} else if ("join".equals(strategy.getOperator())) {

					DataJoin join = new DataJoin();
					join.setDataPath(strategy.getDataPath());
					join.setLeft(((JoinStrategy) strategy).getLeft());
					join.setRight(((JoinStrategy) strategy).getRight());
					// both sides were grouped on the join strategy's fields: they are the keys
					String keys = StringUtils.join(strategy.getFields(), ",");
					join.setLeftKey(keys);
					join.setRightKey(keys);
					// Always a full join, so unmatched rows from both sides are kept.
					join.setJoinType("full");
					// Setting importance to the left name makes the left row's values overwrite
					// the right's on shared columns in DataJoin.addValue.
					join.setImportance(join.getLeft());
					join.setTarget(strategy.getTarget());
					join.transformMessage(message, outputEncoding);
				} else if ("ungroup".equalsIgnoreCase(strategy.getOperator())) {
					DataUnGroup ungroup = new DataUnGroup();
					ungroup.setDataPath(strategy.getDataPath());

					ungroup.setFields(strategy.getFields());
					ungroup.setSource(strategy.getSource());
					ungroup.setTarget(strategy.getTarget());
					ungroup.transformMessage(message, outputEncoding);
				}

			}
		}
		return message;
	}

}
