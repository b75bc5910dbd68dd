package ch.pridavan.info;

/**
 * One line of a firmware image: its start address and the bytes to write there.
 */
public class Firmware_Data {

    private byte[] address;
    private byte[] data;

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
