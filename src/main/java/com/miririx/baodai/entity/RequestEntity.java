/*
 * Wraps every posted call: ApiClient.sendRequest fills head with the routing and sign header and
 * data with the payload.
 */
package com.miririx.baodai.entity;

public class RequestEntity extends BaseEntity {
    private HeaderEntity head;
    private BaseEntity data;

    public BaseEntity getData() {
        return data;
    }

    public HeaderEntity getHead() {
        return head;
    }

    public void setData(BaseEntity data) {
        this.data = data;
    }

    public void setHead(HeaderEntity head) {
        this.head = head;
    }
}
