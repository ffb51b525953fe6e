/*
 * Joins two lists of map rows, held in message variables, on one or more key columns. joinType
 * values right, inner and full are recognised, and any other value behaves as a left join.
 * transformMessage fills the key arrays and swaps the sides for a right join, so join only ever
 * runs a left-driven join. It then either joins the top-level lists or hands them to lookup, which
 * descends a data path and stores the joined lists back into the rows. join uses cycleMatching to
 * find a partner row and addValue to merge it, reading the leftKeys and rightKeys that
 * transformMessage sets for each message.
 */
package com.vellelia.dee.mule.listofmap.transformer;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.util.Utils;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class DataJoin extends AbstractMessageTransformer {
	@NotNull
	private String left;
	@NotNull
	private String right;
	private String leftKey;
	private String rightKey;

	@NotNull
	private String joinType;
	/**
	 * joinType is compared with these case-sensitively, so a value such as Right takes the
	 * left-join path.
	 */
	private final String rightJoin = "right";
	private final String innerJoin = "inner";
	private final String fullJoin = "full";

	@NotNull
	private String importance;

	@NotNull
	private String target;

	private String dataPath;

	/**
	 * Position i in one array pairs with position i in the other.
	 */
	private String[] leftKeys = null;
	private String[] rightKeys = null;

	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		List<Map<String, Object>> leftObject = (List) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, left));
		List<Map<String, Object>> rightObject = (List) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, right));
		List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();

		// For a right join the right list becomes the driving side, so its keys go to leftKeys.
		// For example, leftKey "id,code" and rightKey "pid,pcode" with joinType right give
		// leftKeys [pid, pcode] and rightKeys [id, code].
		leftKeys = (joinType.equals(rightJoin) ? rightKey : leftKey).split(",");
		rightKeys = (joinType.equals(rightJoin) ? leftKey : rightKey).split(",");

		List<String> tablepaths = Utils.parseTablePath(dataPath);
		if (leftKeys.length != rightKeys.length) {
			throw new RuntimeException("主从表的join字段数量不相等！");
		}

		// A right join is run as a left join with the two sides swapped; without a data path below
		// the outer list (whose name is the path's first element) the joined rows are the result.
		if (tablepaths.size() < 2) {
			boolean swap = joinType.equals(rightJoin);
			join(targetList, swap ? rightObject : leftObject, swap ? leftObject : rightObject);
		} else if (joinType.equals(rightJoin)) {
			lookup(null, tablepaths, rightObject, leftObject);
			targetList = rightObject;
		} else {
			lookup(null, tablepaths, leftObject, rightObject);
			targetList = leftObject;
		}

		// At a data path the joined rows are written by lookup into the rows of the outer list,
		// which becomes the result.
		VariableUtil.saveVariable(message, target, targetList);

		return message;
	}

	/**
	 * While two or more names remain, the second name is the child list read from each left row,
	 * the head is dropped, and the call recurses with that row as parent. With one name left, the
	 * two lists are joined and the result replaces the parent's value under that name. For
	 * example, path [orders, lines] reads each row's lines, recurses with [lines], and writes the
	 * joined lines back into that row.
	 */
	private void lookup(Map<String, Object> parentMap, List<String> tablePaths, List<Map<String, Object>> leftObject,
			List<Map<String, Object>> rightObject) throws TransformerException {
		List<String> remainedPaths = new ArrayList<>();
		remainedPaths.addAll(tablePaths);

		if (remainedPaths.size() < 2) {
			List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();

			join(targetList, leftObject, rightObject);
			parentMap.put(remainedPaths.get(0), targetList);

		} else {
			String nextTable = remainedPaths.get(1);
			remainedPaths.remove(0);

			for (int i = 0; i < leftObject.size(); i++) {

				Map<String, Object> dataLine = leftObject.get(i);

				Object detailItem = dataLine.get(nextTable);
				if (detailItem != null && detailItem instanceof List) {

					List<Map<String, Object>> detailList = (List<Map<String, Object>>) detailItem;
					// The right side for the i-th left row comes from position i of the right
					// list, so rows are paired by position, not by key.
					lookup(dataLine, remainedPaths, detailList, (List<Map<String, Object>>) rightObject.get(i));
				}
			}

		}

	}

	/**
	 * Each left row yields at most one output row, because the first matching right row is merged
	 * and the scan stops. Unmatched left rows are copied alone unless the join is inner, and empty
	 * maps are not added. For example, left [{id:1},{id:2}] and right [{id:1,v:a},{id:3}] on id
	 * give [{id:1,v:a}] for inner; left also adds {id:2}, and full also adds {id:3}.
	 */
	private void join(List<Map<String, Object>> targetList, List<Map<String, Object>> leftNode, List<Map<String, Object>> rightNode) {
		boolean flag = false;

		for (Map<String, Object> ln : leftNode) {

			Map<String, Object> m = new CaseInsensitiveHashMap<>();
			for (Map<String, Object> rn : rightNode) {
				flag = cycleMatching(ln, rn);
				if (flag) {

					addValue(m, ln, rn);
					break;

				}
			}
			if (!flag && !joinType.equals(innerJoin)) {
				m.putAll(ln);
			}

			if (m.size() != 0) {
				targetList.add(m);
			}

		}

		// Each right row is checked against every left row, and only right rows with no match are
		// added, copied alone.
		if (joinType.equals(fullJoin)) {
			for (Map<String, Object> rn : rightNode) {
				flag = false;
				Map<String, Object> m = new CaseInsensitiveHashMap<>();
				for (Map<String, Object> ln : leftNode) {
					if (cycleMatching(ln, rn)) {
						flag = true;
						break;
					}
				}

				if (!flag) {
					m.putAll(rn);
					targetList.add(m);
				}

			}

		}

	}

	/**
	 * Whichever row is put second wins on shared column names. importance is compared with the
	 * variable name of the driving side, which is right for a right join. If it names that side,
	 * the driving row goes last: left {id:1,v:a} and right {id:1,v:b} with importance equal to
	 * left give v:a, and any other value gives v:b.
	 */
	private void addValue(Map<String, Object> target, Map<String, Object> leftNode, Map<String, Object> rightNode) {
		if (importance.equals(joinType.equals(rightJoin) ? right : left)) {
			target.putAll(rightNode);
			target.putAll(leftNode);
		} else {
			target.putAll(leftNode);
			target.putAll(rightNode);
		}

	}

	/**
	 * Every key pair must be equal under equals, so types matter: an Integer 1 does not match a
	 * String "1".
	 */
	private boolean cycleMatching(Map<String, Object> leftNode, Map<String, Object> rightNode) {

		for (int i = 0; i < leftKeys.length; i++) {
			// A missing left or right value fails the match.
			Object leftValue = leftNode.get(leftKeys[i]);
			if (leftValue == null || !leftValue.equals(rightNode.get(rightKeys[i]))) {
				return false;
			}
		}

		return true;
	}

	public String getLeftKey() {
		return leftKey;
	}

	public void setLeftKey(String leftKey) {
		this.leftKey = leftKey;
	}

	public String getRightKey() {
		return rightKey;
	}

	public void setRightKey(String rightKey) {
		this.rightKey = rightKey;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public String getJoinType() {
		return joinType;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

}
