package android.serialport.api;

/**
 * 串口数据接收监听器
 */
public interface SerialPortDataReceived {
    /**
     * Gets each chunk the ReadThread reads; only the first size bytes of buffer are valid.
     */
    void onDataReceivedListener(byte[] buffer, int size);
}
