/*
 * Push envelope pairing a PushMessageType tag t with a payload d whose type T the caller picks.
 */
package org.telegram.hojjat.DTOS.push;

public class PushMessageDTO<T> {

    private T d;
    private PushMessageType t;

    public T getD() {
        return d;
    }

    public void setD(T d) {
        this.d = d;
    }

    public PushMessageType getT() {
        return t;
    }

    public void setT(PushMessageType t) {
        this.t = t;
    }

    @Override
    public String toString() {
        return "PushMessageDTO{" +
                "t=" + t +
                ", d=" + d +
                '}';
    }

}
