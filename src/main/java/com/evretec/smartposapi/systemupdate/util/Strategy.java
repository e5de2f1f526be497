/*
 * Plain holder for one strategy row, passed to and returned by StrategyDao. It has no logic and
 * checks nothing, so every String field starts null and id starts at 0. Flags, versions, times and
 * the download state are all kept as text, so callers compare them with equals rather than as
 * numbers.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * A row of the strategy table: one update task the TMS gave the terminal (what to download, from
 * which mirrors, its MD5) and how far it got (downloaded: "2" to download, "0" downloaded).
 */
public class Strategy {

    /**
     * Row id as an int; 0 until setId is called.
     */
    private int id;
    private String jobid;
    /**
     * programid, version and md5 are the three values StrategyDao.isStrategyExists takes as
     * arguments.
     */
    private String programid;
    private String type;
    private String version;
    /**
     * Kept as a single string; this class does not split or check it.
     */
    private String mirrors;
    /**
     * A second mirror string kept apart from mirrors; nothing here falls back from one to the
     * other.
     */
    private String mirrorsBackup;
    private String status;
    /**
     * time and updatetime are separate strings with no format enforced here.
     */
    private String time;
    /**
     * The up* flag and version pairs are stored independently; nothing here ties a flag to its
     * version.
     */
    private String upVsnFlag;
    private String upVsn;
    private String upParamFlag;
    private String upParamVsn;
    private String upMediaFlag;
    private String upMediaVsn;
    private String updatetime;
    /**
     * Held as text; this class neither computes nor compares it.
     */
    private String md5;
    private String filename;
    /**
     * A path string, unchecked; the class does not create or test the file.
     */
    private String savepath;
    /**
     * Holds "2" or "0" as text; StrategyDao.getAppTask selects tasks by this value.
     */
    private String downloaded;
    private String vsn;
    private String md5encry;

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

    public String getMirrors() {
        return mirrors;
    }

    public void setMirrors(String mirrors) {
        this.mirrors = mirrors;
    }

    public String getMirrorsBackup() {
        return mirrorsBackup;
    }

    public void setMirrorsBackup(String mirrorsBackup) {
        this.mirrorsBackup = mirrorsBackup;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUpVsnFlag() {
        return upVsnFlag;
    }

    public void setUpVsnFlag(String upVsnFlag) {
        this.upVsnFlag = upVsnFlag;
    }

    public String getUpVsn() {
        return upVsn;
    }

    public void setUpVsn(String upVsn) {
        this.upVsn = upVsn;
    }

    public String getUpParamFlag() {
        return upParamFlag;
    }

    public void setUpParamFlag(String upParamFlag) {
        this.upParamFlag = upParamFlag;
    }

    public String getUpParamVsn() {
        return upParamVsn;
    }

    public void setUpParamVsn(String upParamVsn) {
        this.upParamVsn = upParamVsn;
    }

    public String getUpMediaFlag() {
        return upMediaFlag;
    }

    public void setUpMediaFlag(String upMediaFlag) {
        this.upMediaFlag = upMediaFlag;
    }

    public String getUpMediaVsn() {
        return upMediaVsn;
    }

    public void setUpMediaVsn(String upMediaVsn) {
        this.upMediaVsn = upMediaVsn;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSavepath() {
        return savepath;
    }

    public void setSavepath(String savepath) {
        this.savepath = savepath;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }

    public String getVsn() {
        return vsn;
    }

    public String getMd5encry() {
        return md5encry;
    }

    public void setMd5encry(String md5encry) {
        this.md5encry = md5encry;
    }
}
