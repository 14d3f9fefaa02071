// Stand-in for the messenger core: the base of its wire objects.
package org.telegram.tgnet;

public class TLObject {

    /**
     * Reads the fields that follow the constructor number.
     */
    public void readParams(NativeByteBuffer stream, boolean exception) {
    }

    /**
     * Writes the constructor number and then the fields.
     */
    public void serializeToStream(NativeByteBuffer stream) {
    }
}
