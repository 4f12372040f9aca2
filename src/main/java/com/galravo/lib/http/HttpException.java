package com.galravo.lib.http;

/**
 * Failed request: the message to show and the server status (0 when the request itself failed).
 */
public class HttpException extends Exception {
    private int status;

    public HttpException(String message) {
        super(message);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
