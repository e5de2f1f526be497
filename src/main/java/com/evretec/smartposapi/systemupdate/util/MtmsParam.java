package com.evretec.smartposapi.systemupdate.util;

/**
 * A row of the mtms_param table: one named TMS client setting (server address, port, intervals).
 */
public class MtmsParam {

    private String tagname;
    private String tagval;
    /**
     * Free text stored with the row; MtmsParamDao.get does not return it.
     */
    private String remark;

    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }

    public String getTagval() {
        return tagval;
    }

    public void setTagval(String tagval) {
        this.tagval = tagval;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
