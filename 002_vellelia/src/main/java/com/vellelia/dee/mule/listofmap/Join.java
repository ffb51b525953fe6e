/*
 * Joins two lists of row maps, read from message variables, in the manner of a SQL join and stores
 * the merged rows in the target variable. transformMessage reads both lists through
 * ReflectUtil.duplicateObject and falls back to a Cartesian product when either key setting is
 * unset. Otherwise it splits the comma-separated keys, swaps the sides for a right join and hands
 * off to join. join pairs each outer row with its first matching row through cycleMatching, and
 * addValue decides which side's values win on shared column names.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.dee.mule.util.CaseInsensitiveHashMap;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class Join extends AbstractMessageTransformer {
	@NotNull
	private String left;
	@NotNull
	private String right;
	private String leftKey;
	private String rightKey;
	@NotNull
	private String joinType;
	private final String rightJoin = "right";
	private final String innerJoin = "inner";
	private final String fullJoin = "full";
	@NotNull
	private String importance;
	@NotNull
	private String target;

	@Override
	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {

		// 获取源数据对象
		List<Map<String, Object>> leftObject = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, left));
		List<Map<String, Object>> rightObject = (List<Map<String, Object>>) ReflectUtil.duplicateObject(VariableUtil.getVariable(message, right));

		// 目标对象
		List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();

		// 如果key为null，则进行笛卡尔积
		if (null == leftKey || null == rightKey) {
			// With no keys, every left row is paired with every right row and the result is saved
			// inside descartes, so the keyed path is skipped.
			descartes(message, leftObject, rightObject);
			return message;
		}

		String[] leftKeys = leftKey.split(",");
		String[] rightKeys = rightKey.split(",");

		// 检查主从表的字段数量是否相同
		if (leftKeys.length != rightKeys.length) {
			throw new RuntimeException("主从表的join字段数量不相等！");
		}

		if (joinType == null) {
			// The default is written to the field, so it stays in place for later messages handled
			// by the same transformer instance.
			joinType = "left";
		}

		// 源数据转换，适应右连接
		if (joinType.equals(rightJoin)) {
			// Swapping lets join always drive its outer loop from the list whose unmatched rows
			// are kept; join swaps the pair back before addValue, so importance still refers to
			// the configured left side.
			List<Map<String, Object>> temp = rightObject;
			rightObject = leftObject;
			leftObject = temp;
			String[] tempKeys = rightKeys;
			rightKeys = leftKeys;
			leftKeys = tempKeys;
		}
		join(targetList, leftObject, rightObject, leftKeys, rightKeys);

		VariableUtil.saveVariable(message, target, targetList);

		return message;
	}

	/**
	 * Only the first matching right row is merged, so duplicate right keys never multiply a left
	 * row. Example: left ids 1,2 and right ids 1,1,3 give one row for id 1 under inner; left also
	 * adds row 2 alone, and full also appends right row 3.
	 */
	private void join(List<Map<String, Object>> targetList, List<Map<String, Object>> leftNode, List<Map<String, Object>> rightNode, String[] leftKeys, String[] rightKeys) {
		boolean flag = false;
		for (Map<String, Object> ln : leftNode) {
			Map<String, Object> m = new CaseInsensitiveHashMap<Object>();
			for (Map<String, Object> rn : rightNode) {
				flag = cycleMatching(ln, rn, leftKeys, rightKeys);
				if (flag) {
					if (joinType.equals(rightJoin)) {
						addValue(m, rn, ln);
					} else {
						addValue(m, ln, rn);
					}
					break;
				}
			}

			// 未匹配且不是内连接时，保留左表数据
			if (!flag && !joinType.equals(innerJoin)) {
				m.putAll(ln);
			}
			// An inner-join miss leaves m empty, and this check drops it.
			if (m.size() != 0) {
				targetList.add(m);
			}
		}

		// 如果执行全连接，则还需继续实现右连接的效果
		if (joinType.equals(fullJoin)) {
			// Right rows that match no left row are added unchanged; matched ones were already
			// merged in the first pass.
			for (Map<String, Object> rn : rightNode) {
				flag = false;
				Map<String, Object> m = new CaseInsensitiveHashMap<Object>();
				for (Map<String, Object> ln : leftNode) {
					if (cycleMatching(ln, rn, leftKeys, rightKeys)) {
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
	 * A later putAll overwrites an earlier one, so the second map wins each shared key. With
	 * importance null and both rows holding name, the left row's name is kept.
	 */
	private void addValue(Map<String, Object> target, Map<String, Object> leftNode, Map<String, Object> rightNode) {
		if (importance == null || importance.equals(left)) {
			target.putAll(rightNode);
			target.putAll(leftNode);
		} else {
			target.putAll(leftNode);
			target.putAll(rightNode);
		}
	}

	/**
	 * Emits one row per pair in left-major order: 2 left rows and 3 right rows give 6, and an
	 * empty side gives an empty list.
	 */
	private void descartes(MuleMessage message, List<Map<String, Object>> leftObject, List<Map<String, Object>> rightObject) {
		List<Map<String, Object>> targetList = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ln : leftObject) {
			for (Map<String, Object> rn : rightObject) {
				Map<String, Object> m = new CaseInsensitiveHashMap<Object>();
				addValue(m, ln, rn);
				targetList.add(m);
			}
		}
		VariableUtil.saveVariable(message, target, targetList);
	}

	// 逐个比较关联字段的值，两边同为null也视为相等
	private boolean cycleMatching(Map<String, Object> leftNode, Map<String, Object> rightNode, String[] leftKeys, String[] rightKeys) {
		// Keys pair up by position. With leftKey id,type and rightKey uid,kind, id is compared to
		// uid and then type to kind, and a missing key reads as null.
		for (int i = 0; i < leftKeys.length; i++) {
			if (leftNode.get(leftKeys[i]) != null) {
				if (leftNode.get(leftKeys[i]).equals(rightNode.get(rightKeys[i]))) {
					continue;
				} else {
					return false;
				}
			} else {
				if (rightNode.get(rightKeys[i]) != null) {
					return false;
				}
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

}
