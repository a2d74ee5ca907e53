/*
 * Holds the reply of ApiService.recognizeImage, which Gson fills by field name. It is not a
 * BaseEntity, so it is never sent as request data.
 */
package com.miririx.baodai.entity;

/**
 * 身份证识别结果
 */

public class ImageResultEntity {

    private String errmsg;
    private String error;
    /**
     * A primitive, so it stays 0 when the reply omits it.
     */
    private int status;
    private Data data;

    public Data getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps the nested "data" object of the reply, that is, the result text and a size array.
     */
    public class Data {

        private String result;
        private int[] size;

        public String getResult() {
            return result;
        }

        public int[] getSize() {
            return size;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setSize(int[] size) {
            this.size = size;
        }
    }
}
