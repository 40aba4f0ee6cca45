/*
 * Value object pairing a column name with a sort direction. Equal orders also hash equal, so an
 * Order can serve as a map or set key.
 */
package com.ralrino.dao;

import java.util.Objects;

/**
 * The column a page of calls is sorted by, and the direction.
 */
public class Order {

    private final String column;
    private final boolean ascending;

    public Order(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Order) {
            final Order order = (Order) other;
            // Two null columns count as equal, and the direction must match as well.
            return Objects.equals(column, order.column) && ascending == order.ascending;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(column, ascending);
    }

    @Override
    public String toString() {
        // For example, Order("date", false) prints as "date desc".
        return column + (ascending ? " asc" : " desc");
    }
}
