package org.telegram.hojjat.DTOS;

/**
 * The server's answer to every call. An error code of 0 means success, and entity then holds the
 * result.
 */
public class AckDTO<T> {
    private int errorCode;
    private T entity;

    public int getErrorCode() {
        return errorCode;
    }

    public T getEntity() {
        return entity;
    }
}
