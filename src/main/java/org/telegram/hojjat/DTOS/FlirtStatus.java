/*
 * States a flirt can be in, with lookups by name or by ordinal that return null instead of
 * throwing.
 */
package org.telegram.hojjat.DTOS;

public enum  FlirtStatus {
    pending, accepted, rejected, expired;
    /**
     * Exact, case-sensitive name match. Null or an unknown name gives null.
     */
    static public FlirtStatus get(String status) {
        for (FlirtStatus statusType : FlirtStatus.values())
            if (statusType.name().equals(status))
                return statusType;
        return null;
    }
    /**
     * Gives null for an ordinal out of range, where values()[i] would throw.
     */
    static public FlirtStatus get(int ordinal){
        for(FlirtStatus status: FlirtStatus.values())
            if(status.ordinal()==ordinal)
                return status;
        return null;
    }
}
