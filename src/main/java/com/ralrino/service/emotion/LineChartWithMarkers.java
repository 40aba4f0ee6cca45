/*
 * Adds red vertical lines and translucent green vertical bands over a JavaFX line chart's plot.
 * Each marker node is stored in a map keyed by its data and added to the plot children. A change
 * to either data value requests a new chart layout. layoutPlotChildren then draws the series and
 * places every marker from the X axis's pixel positions.
 */
package com.ralrino.service.emotion;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A line chart that also draws vertical markers: a line at a value of the X axis, or a band between two values
 * of the X axis (held as the X and Y of the marker's data).
 */
public class LineChartWithMarkers<X, Y> extends LineChart<X, Y> {
    private final Map<Data<X, Y>, Line> valueMarkers = new LinkedHashMap<>();
    private final Map<Data<X, Y>, Rectangle> rangeMarkers = new LinkedHashMap<>();

    public LineChartWithMarkers(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
    }

    public void addVerticalValueMarker(Data<X, Y> marker) {
        Line line = new Line();
        line.setStroke(Color.RED);
        valueMarkers.put(marker, line);
        addMarker(marker, line);
    }

    public void addVerticalRangeMarker(Data<X, Y> marker) {
        Rectangle rectangle = new Rectangle();
        rectangle.setFill(Color.GREEN.deriveColor(0, 1, 1, 0.2));
        rangeMarkers.put(marker, rectangle);
        addMarker(marker, rectangle);
    }

    private void addMarker(Data<X, Y> marker, Node node) {
        // Mouse-transparent so that clicks and hovers reach the series beneath the marker.
        node.setMouseTransparent(true);
        getPlotChildren().add(node);
        // Changing either value of the marker data moves the marker on the next layout, without
        // waiting for a resize.
        InvalidationListener relayout = observable -> requestChartLayout();
        marker.XValueProperty().addListener(relayout);
        marker.YValueProperty().addListener(relayout);
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();
        // The Y axis height serves as the plot height, so each marker spans the plot from top to
        // bottom.
        double height = getYAxis().getHeight();
        valueMarkers.forEach((marker, line) -> {
            double x = getXAxis().getDisplayPosition(marker.getXValue());
            line.setStartX(x);
            line.setEndX(x);
            line.setStartY(0);
            line.setEndY(height);
            // Brought to the front on every layout, so the marker stays above the series lines the
            // super call has just drawn.
            line.toFront();
        });
        rangeMarkers.forEach((marker, rectangle) -> {
            double start = getXAxis().getDisplayPosition(marker.getXValue());
            // The Y value is read as a number in X-axis units and converted to an X value. For
            // example, on an axis mapping 0 to 100 onto 0 to 500 px, data (20, 40) gives start 100
            // and end 200, a band 100 px wide. min and abs keep the width positive when Y is below
            // X.
            double end = getXAxis().getDisplayPosition(getXAxis().toRealValue(((Number) marker.getYValue()).doubleValue()));
            rectangle.setX(Math.min(start, end));
            rectangle.setWidth(Math.abs(end - start));
            rectangle.setY(0);
            rectangle.setHeight(height);
            rectangle.toFront();
        });
    }
}
