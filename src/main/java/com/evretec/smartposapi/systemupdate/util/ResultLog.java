/*
 * Plain holder for one result_log row, passed to and returned by ResultLogDao. It has no logic and
 * checks nothing, so every String field is null and id is 0 until set.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * A row of the result_log table: how one download or update of a TMS task ended (result "0"
 * success, "1" failure). fileType is the file name the download server gave; it is not stored.
 */
public class ResultLog {

    /**
     * Row id as an int, so it is 0 rather than null when no id has been set.
     */
    private int id;
    private String jobid;
    private String programid;
    private String type;
    private String version;
    /**
     * Kept as text, so the "0"/"1" codes must be compared with equals, not as numbers or with ==.
     */
    private String result;
    /**
     * Start and end times are plain strings; no format is imposed here.
     */
    private String begintime;
    private String endtime;
    private String savePath;
    private String fileType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public String getProgramid() {
        return programid;
    }

    public void setProgramid(String programid) {
        this.programid = programid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getBegintime() {
        return begintime;
    }

    public void setBegintime(String begintime) {
        this.begintime = begintime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
