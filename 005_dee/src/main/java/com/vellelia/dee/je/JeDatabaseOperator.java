/*
 * Stores and reads records in one JE database, keyed by the UTF-8 bytes of a string, with values
 * serialized through a StoredClassCatalog kept in a second database. The constructor takes both
 * handles and never opens or closes them, so they must stay open while the operator is used.
 * saveOrUpdate writes a Map whole, appendValueToList grows a stored list one element at a time,
 * and select reads back either a deserialized object or raw UTF-8 text. Every call passes a null
 * transaction.
 */
package com.vellelia.dee.je;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JeDatabaseOperator {
	
	private Database dataDb;
	private Database classDb;

	public JeDatabaseOperator(Database database,Database classDb) {
		this.dataDb = database;
		this.classDb = classDb;
	}
	
	/**
	 * Builds a fresh catalog and binding on each call, reads the entry and deserializes it as
	 * dataType. Any status other than SUCCESS, such as a missing key, yields null.
	 */
	public Object select(String key, Class dataType) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8")); 
			StoredClassCatalog classCatalog = new StoredClassCatalog(classDb);
			EntryBinding dataBinding = new SerialBinding(classCatalog, dataType);  
			DatabaseEntry foundData = new DatabaseEntry(); 
					
			OperationStatus operationStatus = dataDb.get(null, theKey, foundData, LockMode.DEFAULT);
			if(operationStatus != (OperationStatus.SUCCESS)) {
				 return null;
			} else {
				return dataBinding.entryToObject(foundData);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Decodes the stored bytes directly as UTF-8 without the class catalog, so it matches values
	 * written as plain UTF-8 text rather than serialized objects.
	 */
	public String select(String key) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8")); 
			DatabaseEntry foundData = new DatabaseEntry(); 
					
			OperationStatus operationStatus = dataDb.get(null, theKey, foundData, LockMode.DEFAULT);
			if(operationStatus != (OperationStatus.SUCCESS)) {
				 return null;
			} else {
				return new String(foundData.getData(), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 删除键为key的记录。删除成功返回true，否则返回false。
	 * @param key
	 * @return
	 */
	public boolean delete(String key) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8")); 
			OperationStatus os = dataDb.delete(null, theKey);
			if(os != (OperationStatus.SUCCESS)) { 
				return false;
			}
			else {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Ignores the status of each delete, so missing keys are skipped silently. It returns true
	 * unless key encoding throws, and a null list or null key throws NullPointerException.
	 */
	public boolean deleteBatch(List<String> keys) {
		try {
			for (String key : keys) {
				DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8")); 
				dataDb.delete(null, theKey);
			}
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	

	
	 
	/**
	 * 以key保存value，已存在则覆盖。 
	 * @param key 索引名
	 * @param value 值
	 * @return
	 */
	public boolean saveOrUpdate(String key, Map value) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8")); 
			StoredClassCatalog classCatalog = new StoredClassCatalog(classDb);
			EntryBinding dataBinding = new SerialBinding(classCatalog, Map.class);
			DatabaseEntry theData = new DatabaseEntry(); 
			dataBinding.objectToEntry(value, theData);  

			// put overwrites any existing value for the key. Its status is not checked, so the
			// method returns true whenever serialization and put do not throw.
			dataDb.put(null, theKey, theData); 
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Read-modify-write: the stored List is deserialized, value is appended, and the whole list is
	 * serialized again and put back under the same key, with the get and the put as separate
	 * calls. Example: an absent key gives [value], and a stored [m1] gives [m1, value].
	 */
	public boolean appendValueToList(String key, Map value) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8"));  
			DatabaseEntry foundData = new DatabaseEntry(); 
			StoredClassCatalog classCatalog = new StoredClassCatalog(classDb);
			EntryBinding dataBinding = new SerialBinding(classCatalog, List.class);
			
			OperationStatus operationStatus = dataDb.get(null, theKey, foundData, LockMode.DEFAULT);
			List dataList = null;
			if(operationStatus == OperationStatus.SUCCESS) {  
				dataList = (List)dataBinding.entryToObject(foundData);
			}

			if(dataList == null) {   
				dataList = new ArrayList();
			}   

			dataList.add(value);
			DatabaseEntry theData = new DatabaseEntry(); 
			dataBinding.objectToEntry(dataList, theData);
			     
			dataDb.put(null, theKey, theData);
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same steps as the Map overload but appends a byte array. Both overloads share the List
	 * binding, so one key's list can hold maps and byte arrays together.
	 */
	public boolean appendValueToList(String key, byte[] value) {
		try {
			DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8"));  
			DatabaseEntry foundData = new DatabaseEntry(); 
			StoredClassCatalog classCatalog = new StoredClassCatalog(classDb);
			EntryBinding dataBinding = new SerialBinding(classCatalog, List.class);
			
			OperationStatus operationStatus = dataDb.get(null, theKey, foundData, LockMode.DEFAULT);
			List dataList = null;
			if(operationStatus == OperationStatus.SUCCESS) {  
				dataList = (List)dataBinding.entryToObject(foundData);
			}

			if(dataList == null) {   
				dataList = new ArrayList();
			}    

			dataList.add(value);  
			DatabaseEntry theData = new DatabaseEntry(); 
			dataBinding.objectToEntry(dataList, theData);
			     
			dataDb.put(null, theKey, theData);
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
