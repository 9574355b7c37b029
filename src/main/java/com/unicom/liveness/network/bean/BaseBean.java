package com.unicom.liveness.network.bean;

/**
 * Common part of every response of the liveness service. code "0" means success; msg is the
 * server's message. Read as fields.
 */
public class BaseBean {
    public String code;
    public String msg;
}
