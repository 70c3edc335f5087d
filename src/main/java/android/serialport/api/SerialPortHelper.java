/*
 * Gives a public facade over one SerialPort: open with SerialPortParam defaults or a given path
 * and baud rate, write bytes or strings, pause and resume reading, and close.
 */
package android.serialport.api;

import android.util.Log;

public class SerialPortHelper {

    public SerialPort mSerialPort;//打开的串口，通过SerialPort 进行操作
    protected static boolean isFUll=false;
    /**
     * 构造方法
     */
    public SerialPortHelper() {
        mSerialPort = new SerialPort();
    }

    /**
     * 默认打开配置文件中的串口
     */
    public Boolean OpenSerialPort() {
        try {
            return mSerialPort.openPort();
        } catch (SecurityException ex) {
            Log.e("SerialPortHelper", ex.getMessage());
            // A SecurityException is logged and rethrown unchanged; other failures from opening
            // pass through unlogged.
            throw ex;
        }
    }

    /**
     * 指定串口路径和波特率
     *
     * @param path     串口路径
     * @param baudrate 波特率
     */
    public Boolean OpenSerialPort(String path, int baudrate) {
        try {
            return mSerialPort.openDevice(path, baudrate);
        } catch (SecurityException ex) {
            Log.e("SerialPortHelper", ex.getMessage());
            throw ex;
        }
    }


    /**
     * 写入串口数据
     */
    public Boolean Write(String strData)
    {
        // The string is encoded with the platform default charset before writing.
        return mSerialPort.writeBytes(strData.getBytes());
    }


    /**
     * 写入串口数据
     */
    public Boolean Write(byte[] bOutArray) {
        return mSerialPort.writeBytes(bOutArray);
    }

    /**
     * 读取打开串口中的数据
     */
    public void Read() {
        mSerialPort.startReading();
    }

    /**
     * 停止串口的读取
     */
    public void StopRead() {
        mSerialPort.stopReading();
    }

    /**
     * 关闭串口
     */
    public Boolean CloseSerialPort() {
        // mSerialPort is public and may be replaced by callers; a null port counts as already
        // closed.
        if (mSerialPort == null) {
            return true;
        } else {
            return mSerialPort.closePort();
        }
    }
}
