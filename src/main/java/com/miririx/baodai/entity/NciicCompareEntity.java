/*
 * Payload sent as data for ApiClient.nciicCompare. It carries the person's name, ID number and
 * photo, plus province, city and area codes, as plain strings.
 */
package com.miririx.baodai.entity;

//NCIIC信息比对
public class NciicCompareEntity  extends BaseEntity{
    /**
     * Gson names each JSON key after its field, so renaming any of these fields changes what the
     * server receives.
     */
    private String idCardName;      //姓名
    private String areaComCode;     //区（县）机构代码
    private String areaName;        //区（县）名称
    private String cityComCode;     //市机构代码
    private String idCardNo;        //身份证号
    private String provinceComCode; //省机构代码
    private String xianComCode;    //县（区）机构代码
    /**
     * The photo travels as a string inside the JSON body, not as a multipart file.
     */
    private String xp;             //照片数据

    public String getAreaComCode() {
        return areaComCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getCityComCode() {
        return cityComCode;
    }

    public String getIdCardName() {
        return idCardName;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public String getProvinceComCode() {
        return provinceComCode;
    }

    public String getXianComCode() {
        return xianComCode;
    }

    public String getXp() {
        return xp;
    }

    public void setAreaComCode(String areaComCode) {
        this.areaComCode = areaComCode;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setCityComCode(String cityComCode) {
        this.cityComCode = cityComCode;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public void setProvinceComCode(String provinceComCode) {
        this.provinceComCode = provinceComCode;
    }

    public void setXianComCode(String xianComCode) {
        this.xianComCode = xianComCode;
    }

    public void setXp(String xp) {
        this.xp = xp;
    }
}
