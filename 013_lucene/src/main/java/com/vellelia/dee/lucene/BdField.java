package com.vellelia.dee.lucene;

/**
 * One field of a log document for LuceneUtils: its name, its value, and whether it is indexed,
 * stored and tokenized.
 */
public class BdField {

    private String fieldName;

    private Object value;

    private boolean indexed;

    private boolean stored;

    private boolean tokenized;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public boolean isTokenized() {
        return tokenized;
    }

    public void setTokenized(boolean tokenized) {
        this.tokenized = tokenized;
    }
}
