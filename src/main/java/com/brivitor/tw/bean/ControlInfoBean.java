/*
 * Plain holder for one controller's IP and port, with a getter and a setter for each field. It is
 * Serializable so it can be carried in an Intent or a Bundle.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;

/** One address (ip, port) of a pad controller. */
public class ControlInfoBean implements Serializable {

    private String controlIp;
    private int controlPort;

    public String getControlIp() {
        return controlIp;
    }

    public void setControlIp(String controlIp) {
        this.controlIp = controlIp;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }
}
