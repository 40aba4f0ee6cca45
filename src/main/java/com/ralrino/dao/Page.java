package com.ralrino.dao;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A page of the call library: its number (from 0), its size in calls, the number of pages (set by
 * CallService.count) and the order of the calls.
 */
public class Page {

    public Order order;

    public long size = 20;

    private final LongProperty number = new SimpleLongProperty(0);
    private final LongProperty count = new SimpleLongProperty(0);
    private final BooleanBinding hasMore = number.add(1).lessThan(count);

    public long getNumber() {
        return number.get();
    }

    public void setNumber(long number) {
        this.number.set(number);
    }

    public long getCount() {
        return count.get();
    }

    public void setCount(long count) {
        this.count.set(count);
    }

    public boolean hasMore() {
        return hasMore.get();
    }

    public BooleanBinding hasMoreProperty() {
        return hasMore;
    }

    public boolean isFirst() {
        return getNumber() <= 0;
    }

    public boolean isLast() {
        return !hasMore();
    }

    @Override
    public String toString() {
        return "number " + getNumber() + " of " + getCount() + ", size " + size + ", order " + order;
    }
}
