/*
 * Base for editing actions. It holds a TimeRange and an input path, and answers overlap questions
 * against another action's TimeRange; subclasses supply a type string and a copy of themselves.
 */
package com.ralrino.media.editor.tool;

public abstract class UserAction {

    /**
     * getTimeRange returns this same object, so changes made through it alter the action's own
     * times.
     */
    protected TimeRange timeRange = new TimeRange();
    private String inputFilePath;

    public UserAction() {

    }

    public abstract String getType();
    public Long getStartTime(){
        return timeRange.getStartTime();
    }

    public void setStartTime(Long startTime){
        timeRange.setStartTime(startTime);
    }


    public Long getEndTime(){
        return timeRange.getEndTime();
    }

    public void setEndTime(Long endTime){
        timeRange.setEndTime(endTime);
    }

    /**
     * Throws NullPointerException if either time has never been set.
     */
    public Long getDuration(){
        return getEndTime() - getStartTime();
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public boolean isIncludeTimeStamp(Long timestamp){
        // Inclusive at both ends, so a timestamp equal to the end time counts as inside.
        return timestamp >= getStartTime() && timestamp <= getEndTime();
    }

    public boolean isIntersectWith(UserAction comparedOperation){
        return timeRange.isIntersectWith(comparedOperation.getTimeRange());
    }

    public boolean isFullyInclude(UserAction comparedOperation){
        return timeRange.isFullyInclude(comparedOperation.getTimeRange());
    }

    public boolean isFullyIncluded(UserAction comparedOperation){
        return comparedOperation.isFullyInclude(this);
    }

    public TimeRange getIntersection(UserAction operation){
        return timeRange.getIntersection(operation.getTimeRange());
    }
    abstract public UserAction cloneOperation() throws Exception;
}
