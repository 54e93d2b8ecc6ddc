package com.bean.matourna;

/**
 * The backend's answer envelope: a status code, a message for the user and the data.
 */
public class APIResponse<T> {
    public String code;
    public String detail;
    public T data;
}
