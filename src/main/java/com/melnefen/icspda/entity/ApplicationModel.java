package com.melnefen.icspda.entity;

/**
 * The web service's common reply {"Code","Msg","Data"}: Code "0" is success, Msg the message to
 * show, Data a result value (for CheckStackCode, the bin's warehouse).
 */
public class ApplicationModel {
    private String Code;
    private String Msg;
    private String Data;

    public String getCode() {
        return Code;
    }

    public String getMsg() {
        return Msg;
    }

    public String getData() {
        return Data;
    }
}
