/*
 * Wraps a Neo4j GraphDatabaseService and one named node index with helpers to create, update,
 * index, link, delete and query nodes. Each write helper opens its own transaction, marks it
 * successful only when all steps finish, and calls finish in a finally block, so any exception
 * rolls the whole change back. Callers learn of failure only through a null or false return,
 * because errors are logged and never rethrown. The query helpers build Cypher text around a list
 * of start node ids and a relationship type, filter the related nodes by time-stamp properties,
 * and return either a count or one page of nodes.
 */
package com.vellelia.dee.neo4j;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.neo4j.cypher.javacompat.ExecutionEngine;
import org.neo4j.cypher.javacompat.ExecutionResult;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.helpers.collection.IteratorUtil;

public class Neo4jDataBaseOperator {

	/**
	 * Supplied by the caller and shared by every method; this class never shuts it down.
	 */
	private GraphDatabaseService graphDb;
	/**
	 * Resolved once in the constructor; every index add, remove and lookup in this class goes
	 * through this single index.
	 */
	private Index<Node> nodeIndex;

	private static final Logger log = Logger
			.getLogger(Neo4jDataBaseOperator.class);

	public Neo4jDataBaseOperator(GraphDatabaseService gdbs, String indexName) {
		graphDb = gdbs;
		// forNodes returns the node index with this name, and Neo4j creates it if it does not
		// exist yet.
		nodeIndex = graphDb.index().forNodes(indexName);
	}

	/**
	 * 
	 * 功能描述:从索引中查询node
	 * 
	 * @param idxKey
	 * @param idxValue
	 * @return
	 * 
	 */
	public Node getNodeFromIndex(String idxKey, Object idxValue) {
		Node node = null;
		// The transaction is never marked successful, so finish discards it; it only wraps the
		// read.
		Transaction tx = graphDb.beginTx();
		try {
			// Only the first hit is returned, even when several nodes share the same key and
			// value; with no hit the method falls through and returns null.
			IndexHits<Node> idxs = nodeIndex.get(idxKey, idxValue);
			Iterator<Node> iterator = idxs.iterator();
			if (iterator.hasNext()) {
				Node idxNode = iterator.next();
				idxs.close();
				return idxNode;
			}
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j从索引中获取Node异常]" + e.getMessage(), e);
		} finally {
			tx.finish();
		}
		return node;
	}

	/**
	 * 
	 * 功能描述: 从索引中删除node
	 * 
	 * @param node
	 * @return
	 * 
	 */
	public boolean removeFromIndex(Node node) {
		Transaction tx = graphDb.beginTx();
		try {
			// Removes every entry this node has in the index, whatever its key, but keeps the node
			// itself.
			nodeIndex.remove(node);
			tx.success();
			return true;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j从索引中删除Node异常]" + e.getMessage(), e);
		} finally {
			tx.finish();
		}
		return false;
	}

	/**
	 * 
	 * 功能描述:创建一个node的同时创建索引
	 * 
	 * @param properties
	 *            properties 属性
	 * @param idxKey
	 *            idxKey索引key
	 * @param idxValue
	 *            idxValue索引value
	 * @return 成功返回Node
	 * 
	 */
	public synchronized Node createNodeAndIndex(
			Map<String, Object> properties, String idxKey, Object idxValue) {
		// Node creation, property copy and index add share one transaction, so a failure in any of
		// them leaves no node and no index entry behind.
		Transaction tx = graphDb.beginTx();
		try {
			Node node = graphDb.createNode();
			// Each entry becomes a property; a value Neo4j cannot store as a property throws, and
			// the method then returns null.
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				node.setProperty(entry.getKey(), entry.getValue());
			}
			nodeIndex.add(node, idxKey, idxValue);
			tx.success();
			return node;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j创建Node到索引中异常]" + e.getMessage(), e);
			return null;
		} finally {
			tx.finish();
		}
	}

	/**
	 * 
	 * 功能描述: 更新node 属性
	 * 
	 * @param node
	 * @param prop
	 * @return
	 * 
	 */
	public boolean updateNodeProp(Node node, Map<String, Object> prop) {
		// With a null node no transaction is opened and false is returned at once.
		if (node != null) {
			Transaction tx = graphDb.beginTx();
			try {
				// Existing keys are overwritten and keys absent from prop are left unchanged; an
				// empty map still commits and returns true.
				for (Map.Entry<String, Object> entry : prop.entrySet()) {
					node.setProperty(entry.getKey(), entry.getValue());
				}
				tx.success();
				return true;
			} catch (Exception e) {
				tx.failure();
				e.printStackTrace();
				log.error("[Neo4j更新Node属性异常]" + e.getMessage(), e);
			} finally {
				tx.finish();
			}
		}
		return false;
	}

	/**
	 * 
	 * 功能描述: 创建node
	 * 
	 * @param properties
	 * @return
	 * 
	 */
	public Node createNode(Map<String, Object> properties) {
		Transaction tx = graphDb.beginTx();
		try {
			// Same steps as createNodeAndIndex without the index entry; an empty properties map
			// yields a node with no properties.
			Node node = graphDb.createNode();
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				node.setProperty(entry.getKey(), entry.getValue());
			}
			tx.success();
			return node;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j创建Node异常]" + e.getMessage(), e);
			return null;
		} finally {
			tx.finish();
		}
	}

	/**
	 * 
	 * 插入Node
	 * 
	 * @param start
	 * 
	 * @param end
	 * 
	 * @param beforeRelationship
	 *            starNode关系
	 * @param afterRelationship
	 *            endNode关系
	 * @param idxKey
	 *            middle 的索引key
	 * @param idxValue
	 *            middle 的索引 value
	 * @return middle 节点
	 * 
	 */
	public Node insertNode(Node start, Map<String, Object> middleproperties,
			Node end, RelationshipType beforeRelationship,
			RelationshipType afterRelationship, String idxKey, Object idxValue) {
		Transaction tx = graphDb.beginTx();
		try {
			Node middle = null;
			// With a null start node nothing is created, yet the transaction still commits and the
			// method returns null.
			if (start != null) {
				middle = graphDb.createNode();
				for (Map.Entry<String, Object> entry : middleproperties.entrySet()) {
					middle.setProperty(entry.getKey(), entry.getValue());
				}
				// With no end node only the start-to-middle link is made, so only
				// beforeRelationship is required. With an end node the chain is start, middle, end
				// and both types are required. A missing type throws after the middle node exists,
				// and the rollback removes it.
				if (end == null) {
					if (beforeRelationship == null) {
						throw new Exception("beforeRelationship 参数不能为空");
					}
					start.createRelationshipTo(middle, beforeRelationship);
				} else {

					if (beforeRelationship == null
							|| afterRelationship == null) {
						throw new Exception(
								"beforeRelationship 或者 afterRelationship 参数不能为空");
					}
					start.createRelationshipTo(middle, beforeRelationship);
					middle.createRelationshipTo(end, afterRelationship);
				}

				// Indexing is optional; both key and value must be non-null or the middle node
				// stays out of the index.
				if (idxKey != null && idxValue != null) {
					nodeIndex.add(middle, idxKey, idxValue);
				}
			}
			tx.success();
			return middle;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j插入Node异常]" + e.getMessage(), e);
			return null;
		} finally {
			tx.finish();
		}
	}

	/**
	 * 
	 * 功能描述: 删除node 以及从索引中移除node
	 * 
	 * @param node
	 *            需要删除的节点
	 * @param idxKey
	 * @param idxValue
	 * @return
	 * 
	 */
	public boolean deleteNode(Node node, String idxKey, Object idxValue) {
		// A null node returns false without opening a transaction.
		if (node == null) {
			return false;
		}
		Transaction tx = graphDb.beginTx();
		try {
			// Removes only the entry for this key and value; entries under other keys stay in the
			// index.
			nodeIndex.remove(node, idxKey, idxValue);
			// Relationships are deleted first because Neo4j will not commit the deletion of a node
			// that still has relationships.
			Iterable<Relationship> rs = node.getRelationships();
			for (Relationship r : rs) {
				r.delete();
			}
			node.delete();
			tx.success();
			return true;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j删除Node以及从索引中移除node异常]" + e.getMessage(), e);
			return false;
		} finally {
			tx.finish();
		}

	}

	/**
	 * 删除Node 不删除node在索引里面的关系
	 * 
	 * @param node
	 * @return
	 */
	public boolean deleteNode(Node node) {
		if (node == null) {
			return false;
		}
		Transaction tx = graphDb.beginTx();
		try {
			// Any index entries for the node are left untouched here; callers that indexed it
			// should use the three-argument overload or removeFromIndex.
			Iterable<Relationship> rs = node.getRelationships();
			for (Relationship r : rs) {
				r.delete();
			}
			node.delete();
			tx.success();
			return true;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j删除Node异常]" + e.getMessage(), e);
			return false;
		} finally {
			tx.finish();
		}

	}

	/**
	 * 批量删除Node
	 * 
	 * @param nodes
	 * @return
	 */
	public boolean deleteNodes(List<Node> nodes) {
		if (nodes == null) {
			return false;
		}
		Transaction tx = graphDb.beginTx();
		try {

			// All nodes are deleted in one transaction, so one failing node rolls back the whole
			// batch and false is returned. An empty list commits nothing and returns true.
			for (Node node : nodes) {
				Iterable<Relationship> rs = node.getRelationships();
				for (Relationship r : rs) {
					r.delete();
				}
				node.delete();
			}
			tx.success();
			return true;
		} catch (Exception e) {
			tx.failure();
			e.printStackTrace();
			log.error("[Neo4j删除Node异常]" + e.getMessage(), e);
			return false;
		} finally {
			tx.finish();
		}

	}

	/**
	 * 
	 * 功能描述: 个数统计
	 * 
	 * @param list
	 *            引用的对象
	 * @param relationshipType
	 *            关系类型
	 * @param startTime
	 *            date 时间戳
	 * @param endTime
	 *            date对应的结束时间戳
	 * @return
	 * 
	 */
	public Long countSelectByNodes(List<Node> list,
			RelationshipType relationshipType, Long startTime, Long endTime,
			Integer useTimeStampMin, Integer useTimeStampMax) {

		StringBuffer buffer = new StringBuffer();
		try {
			// A missing required argument is thrown here and caught below, so the caller gets null
			// rather than an exception.
			if (list == null || relationshipType == null || startTime == null
					|| endTime == null) {
				throw new Exception(
						"list 或者 relationshipType 或者 startTime 或者 endTime 参数不能为空");
			}
			String relshipName = relationshipType.name();
			// ids
			List<Long> ids = new ArrayList<Long>();
			// The ids of the given nodes are bound below as the {ids} parameter of the start
			// clause.
			for (int i = 0; i < list.size(); i++) {
				ids.add(list.get(i).getId());
			}
			// A null bound falls back to 0 for the minimum and 999999999 for the maximum, so that
			// useTimeStamp filter stays in the query.
			if (useTimeStampMin == null) {
				useTimeStampMin = 0;
			}

			if (useTimeStampMax == null) {
				useTimeStampMax = 999999999;
			}

			// Of these entries the query text references only {ids}; the other values are written
			// straight into the text below, so the rest of the map is not used by the query.
			Map<String, Object> params = new HashMap<>();
			params.put("ids", ids);
			params.put("relshipName", relshipName);
			params.put("startTime", startTime);
			params.put("endTime", endTime);
			params.put("useTimeStampMin", useTimeStampMin);
			params.put("useTimeStampMax", useTimeStampMax);
			ExecutionEngine engine = new ExecutionEngine(graphDb);

			// Bounds are half-open: startTimeStamp must lie in [startTime, endTime) and
			// useTimeStamp in [useTimeStampMin, useTimeStampMax).
			buffer.append("start n=node({ids}) MATCH n-[:"
					+ relationshipType.name()
					+ "]->m where m.startTimeStamp >= " + startTime
					+ " and  m.startTimeStamp < " + endTime
					+ " and m.useTimeStamp >= " + useTimeStampMin
					+ " and m.useTimeStamp < " + useTimeStampMax
					+ "  return count(*) as m ");

			// Drops the last character of the text, here the trailing space after "as m".
			String ss = buffer.substring(0, buffer.length() - 1);
			System.out.println("查询计算语句为:" + ss);
			ExecutionResult result = engine.execute(ss, params);
			// The count is aliased as m, and only the first row is read; a failure or an empty
			// result returns null.
			Iterator<Long> n_column = result.columnAs("m");
			for (Long nde : IteratorUtil.asIterable(n_column)) {
				return nde;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[Neo4j查询Node异常]" + e.getMessage(), e);
		}
		return null;



	}

	/**
	 * 
	 * 功能描述: 个数统计 带状态
	 * 
	 * @param list
	 *            引用的对象
	 * @param relationshipType
	 *            关系类型
	 * @param startTime
	 *            date 时间戳
	 * @param endTime
	 *            date对应的结束时间戳
	 * @return
	 * 
	 */
	public Long countSelectByNodesAndStatus(List<Node> list,
			RelationshipType relationshipType, Long startTime, Long endTime,
			Integer useTimeStampMin, Integer useTimeStampMax, Integer status) {

		StringBuffer buffer = new StringBuffer();
		try {
			if (list == null || relationshipType == null || startTime == null
					|| endTime == null) {
				throw new Exception(
						"list 或者 relationshipType 或者 startTime 或者 endTime 参数不能为空");
			}
			String relshipName = relationshipType.name();
			// ids
			List<Long> ids = new ArrayList<Long>();
			for (int i = 0; i < list.size(); i++) {
				ids.add(list.get(i).getId());
			}
			if (useTimeStampMin == null) {
				useTimeStampMin = 0;
			}

			if (useTimeStampMax == null) {
				useTimeStampMax = 999999999;
			}

			Map<String, Object> params = new HashMap<>();
			params.put("ids", ids);
			params.put("relshipName", relshipName);
			params.put("startTime", startTime);
			params.put("endTime", endTime);
			params.put("status", status);
			params.put("useTimeStampMin", useTimeStampMin);
			params.put("useTimeStampMax", useTimeStampMax);
			ExecutionEngine engine = new ExecutionEngine(graphDb);

			// The status is written into the text as given; when status is null the clause reads
			// m.status= null.
			buffer.append("start n=node({ids}) MATCH n-[:"
					+ relationshipType.name()
					+ "]->m where m.startTimeStamp >= " + startTime
					+ " and  m.startTimeStamp < " + endTime
					+ " and m.useTimeStamp >= " + useTimeStampMin
					+ " and m.useTimeStamp < " + useTimeStampMax
					+ " and m.status= " + status + "  return count(*) as m ");

			// As in countSelectByNodes, this only removes the trailing space.
			String ss = buffer.substring(0, buffer.length() - 1);
			System.out.println("查询计算语句为:" + ss);
			ExecutionResult result = engine.execute(ss, params);
			Iterator<Long> n_column = result.columnAs("m");
			for (Long nde : IteratorUtil.asIterable(n_column)) {
				return nde;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[Neo4j查询Node异常]" + e.getMessage(), e);
		}
		return null;



	}

	/**
	 * 
	 * 功能描述: 查询
	 * 
	 * @param list
	 *            引用的对象
	 * @param relationshipType
	 *            关系类型
	 * @param startTime
	 *            //date 时间戳
	 * @param endTime
	 *            // 结束时间戳
	 * @param order
	 *            //排序 例如 Map<列名,升序/降序>
	 * @param pageNumber
	 *            //查询第多少页
	 * @return
	 * 
	 */
	public List<Node> selectByNodes(List<Node> list,
			RelationshipType relationshipType, Long startTime, Long endTime,
			Integer useTimeStampMin, Integer useTimeStampMax,
			Map<String, String> order, int showNumber, int pageNumber) {

		StringBuffer buffer = new StringBuffer();
		List<Node> ls = new ArrayList<Node>();
		try {
			if (list == null || relationshipType == null || startTime == null
					|| endTime == null) {
				throw new Exception(
						"list 或者 relationshipType 或者 startTime 或者 endTime  参数不能为空");
			}
			// ids
			List<Long> ids = new ArrayList<Long>();
			for (int i = 0; i < list.size(); i++) {
				ids.add(list.get(i).getId());
			}

			if (useTimeStampMin == null) {
				useTimeStampMin = 0;
			}

			if (useTimeStampMax == null) {
				useTimeStampMax = 999999999;
			}
			// Pages are numbered from 1, for example pageNumber 3 with showNumber 10 gives
			// startNumber 20, so rows 21 to 30 are returned.
			Integer startNumber = (pageNumber - 1) * showNumber;
			Map<String, Object> params = new HashMap<>();
			params.put("ids", ids);
			params.put("startTime", startTime);
			params.put("endTime", endTime);
			params.put("useTimeStampMin", useTimeStampMin);
			params.put("useTimeStampMax", useTimeStampMax);
			params.put("showNumber", showNumber);
			params.put("startNumber", startNumber);
			ExecutionEngine engine = new ExecutionEngine(graphDb);

			buffer.append("start n=node({ids}) MATCH n-[:"
					+ relationshipType.name()
					+ "]->m where m.startTimeStamp >= " + startTime
					+ " and  m.startTimeStamp < " + endTime
					+ " and m.useTimeStamp >= " + useTimeStampMin
					+ " and m.useTimeStamp < " + useTimeStampMax + " return m ");
			// 排序规则[升序 or 降序]
			if (order != null && !order.isEmpty()) {
				buffer.append(" ORDER BY ");
				for (Map.Entry<String, String> column : order.entrySet()) {
					buffer.append(orderByItem(column.getKey(),
							column.getValue()) + ",");
				}
			}

			String ss = buffer.toString();
			if (buffer.toString().endsWith(",")) {
			}
			// Drops one final character: the trailing comma after the last ORDER BY item, or the
			// trailing space after "return m" when there is no ordering.
			ss = buffer.substring(0, buffer.length() - 1);
			// skip and limit are appended to the text as literals, not bound from the startNumber
			// and showNumber entries of the params map.
			String query = ss + " skip " + startNumber + " limit " + showNumber;
			System.out.println("查询语句为:" + query);
			System.out.println("执行查询语句开始时间:" + new Date());
			ExecutionResult result = engine.execute(query, params);
			System.out.println("完成执行查询语句开始时间:" + new Date());
			// Nodes are collected in result order; on any exception the method returns null,
			// unlike selectByNodesAndStatus.
			Iterator<Node> n_column = result.columnAs("m");
			for (Node node : IteratorUtil.asIterable(n_column)) {
				ls.add(node);
			}
			return ls;

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[Neo4j查询Node异常]" + e.getMessage(), e);
		}
		return null;



	}

	/**
	 * 
	 * 功能描述: 查询 带status 状态
	 * 
	 * @param list
	 *            引用的对象
	 * @param relationshipType
	 *            关系类型
	 * @param startTime
	 *            //date 时间戳
	 * @param endTime
	 *            // 结束时间戳
	 * @param status
	 *            状态
	 * @param order
	 *            //排序 例如 Map<列名,升序/降序>
	 * @param pageNumber
	 *            //查询第多少页
	 * @return
	 * 
	 */
	public List<Node> selectByNodesAndStatus(List<Node> list,
			RelationshipType relationshipType, Long startTime, Long endTime,
			Integer useTimeStampMin, Integer useTimeStampMax,
			Map<String, String> order, int showNumber, int pageNumber,
			Integer status) {

		StringBuffer buffer = new StringBuffer();
		List<Node> ls = new ArrayList<Node>();
		try {
			// Here status is required as well, unlike countSelectByNodesAndStatus.
			if (list == null || relationshipType == null || startTime == null
					|| endTime == null || status == null) {
				throw new Exception(
						"list 或者 relationshipType 或者 startTime 或者 endTime  或者  status 参数不能为空");
			}
			String relshipName = relationshipType.name();
			// ids
			List<Long> ids = new ArrayList<Long>();
			for (int i = 0; i < list.size(); i++) {
				ids.add(list.get(i).getId());
			}

			if (useTimeStampMin == null) {
				useTimeStampMin = 0;
			}

			if (useTimeStampMax == null) {
				useTimeStampMax = 999999999;
			}

			Integer startNumber = (pageNumber - 1) * showNumber;
			Map<String, Object> params = new HashMap<>();
			params.put("ids", ids);
			params.put("relshipName", relshipName);
			params.put("startTime", startTime);
			params.put("endTime", endTime);
			params.put("useTimeStampMin", useTimeStampMin);
			params.put("useTimeStampMax", useTimeStampMax);
			params.put("status", status);
			params.put("showNumber", showNumber);
			params.put("startNumber", startNumber);
			ExecutionEngine engine = new ExecutionEngine(graphDb);

			buffer.append("start n=node({ids}) MATCH n-[:"
					+ relationshipType.name()
					+ "]->m where m.startTimeStamp >= " + startTime
					+ " and  m.startTimeStamp < " + endTime
					+ " and m.useTimeStamp >= " + useTimeStampMin
					+ " and m.useTimeStamp < " + useTimeStampMax + " and m.status="
					+ status + " return m ");
			// 排序规则[升序 or 降序]
			if (order != null && !order.isEmpty()) {
				buffer.append(" ORDER BY ");
				for (Map.Entry<String, String> column : order.entrySet()) {
					buffer.append(orderByItem(column.getKey(),
							column.getValue()) + ",");
				}
			}

			String ss = buffer.toString();
			if (buffer.toString().endsWith(",")) {
			}
			// The same trimming as in selectByNodes, which removes either the last comma or the
			// space after "return m".
			ss = buffer.substring(0, buffer.length() - 1);
			String query = ss + " skip " + startNumber + " limit " + showNumber;
			System.out.println("查询语句为:" + query);
			ExecutionResult result = engine.execute(query, params);
			Iterator<Node> n_column = result.columnAs("m");
			for (Node nde : IteratorUtil.asIterable(n_column)) {
				ls.add(nde);

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[Neo4j查询Node异常]" + e.getMessage(), e);
		}
		// On an exception the list is still returned, either empty or holding the nodes read
		// before the failure.
		return ls;
	}

	/**
	 * 根据ID 获取Node
	 * 
	 * @param id
	 * @return
	 */
	public Node selectNodeById(Long id) {
		StringBuffer buffer = new StringBuffer();
		try {
			ExecutionEngine engine = new ExecutionEngine(graphDb);
			// The id is bound as the {nodeId} parameter; an id with no matching node throws inside
			// execute, is logged, and gives null.
			buffer.append("start n=node({nodeId}) return n ");
			String query = buffer.toString();
			System.out.println("查询语句为:" + query);
			Map param = new HashMap<>();
			param.put("nodeId", id);
			ExecutionResult result = engine.execute(query, param);
			Iterator<Node> n_column = result.columnAs("n");
			for (Node nde : IteratorUtil.asIterable(n_column)) {
				return nde;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[Neo4j查询[selectNodeById]Node异常]" + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Builds one ORDER BY item on m, using the column as a backtick-quoted property name followed
	 * by the direction. For example ("name", "desc") becomes m.`name` desc.
	 */
	private static String orderByItem(String column, String direction)
			throws Exception {
		// A null or empty column is rejected, and so is any column containing a backtick, because
		// a backtick would end the quoted name early. The exception is caught by the calling
		// select method.
		if (column == null || column.isEmpty() || column.indexOf('`') >= 0) {
			throw new Exception("排序列名不合法: " + column);
		}
		// A null or blank direction gives an empty string, which leaves Cypher's default ascending
		// order.
		String dir = direction == null ? "" : direction.trim();
		// Only ASC, DESC, ASCENDING or DESCENDING in any letter case is accepted; the trimmed text
		// is used exactly as written.
		if (!dir.isEmpty()
				&& !dir.matches("(?i)ASC|DESC|ASCENDING|DESCENDING")) {
			throw new Exception("排序规则不合法: " + direction);
		}
		return "m.`" + column + "` " + dir;
	}
}
