package com.vellelia.dee.mule.jdbc.transformer.bean;

/**
 * A statement run once for each element of the list that the iterator expression yields.
 */
public class IteratorQuery {

	private String query;

	private String iterator;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getIterator() {
		return iterator;
	}

	public void setIterator(String iterator) {
		this.iterator = iterator;
	}
}
