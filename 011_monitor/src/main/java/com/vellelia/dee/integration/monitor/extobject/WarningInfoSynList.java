package com.vellelia.dee.integration.monitor.extobject;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list of warning records that the runtime's threads add to while the timing tasks read it:
 * each call is synchronized on the list. It works on the list given, not a copy.
 */
public class WarningInfoSynList<E> extends AbstractList<E> implements RandomAccess, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<E> list;

    public WarningInfoSynList(List<E> list) {
        this.list = list;
    }

    @Override
    public synchronized E get(int index) {
        return list.get(index);
    }

    @Override
    public synchronized int size() {
        return list.size();
    }

    @Override
    public synchronized E set(int index, E element) {
        return list.set(index, element);
    }

    @Override
    public synchronized void add(int index, E element) {
        list.add(index, element);
    }

    @Override
    public synchronized E remove(int index) {
        return list.remove(index);
    }
}
