/*
 * Holds static serial settings; openPort uses Device, baudRate, dataBits, stopBits, timeout and
 * Flowcontrol, while openDevice takes path and baud rate from its caller.
 */
package android.serialport.api;

/**
 * 串口参数类
 */
public class SerialPortParam {

    public static String Name="";//串口逻辑名字
    public static String Path ="";//串口逻辑目录
    static int baudRate =230400;//波特率
    static int dataBits = 8;//数据位
    static int stopBits = 1;//停止位
    static int timeout = 110;//超时

    public static int SpaceTime =0;
    public static String Device="/dev/ttyHSL1";
	public static int Flowcontrol=2;

    public enum ParityEnum {
        n,
        o,
        e,
        s
    }

    public SerialPortParam() {
        super();
    }
}
