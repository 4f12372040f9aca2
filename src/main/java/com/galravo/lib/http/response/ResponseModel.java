package com.galravo.lib.http.response;

/**
 * Envelope of every API reply; data is a JSON string, DES-encrypted when isEncrypt is true.
 */
public class ResponseModel {
    public int status;
    public String message;
    public String data;
    public boolean isEncrypt;
}
