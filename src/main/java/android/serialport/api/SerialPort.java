/*
 * Wraps a native serial device: the native open returns a file descriptor from which input and
 * output streams are built, and a ReadThread is started that fills receiveQueue. Callers take
 * received bytes from that queue through Read, Reada and GetSize, and send data through
 * writeBytes. Opening closes any earlier port first; stopReading and startReading pause and resume
 * the reader on an open port. ReadThread reads inputStream, reading, dataListener and receiveQueue
 * directly from its own thread.
 */
package android.serialport.api;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class SerialPort {

    protected FileDescriptor mFd;//打开的设备文件
    FileInputStream inputStream;
    private FileOutputStream outputStream;
    
    private ReadThread readThread;
    /**
     * Volatile because ReadThread checks it on every loop pass from its own thread; clearing it
     * ends that loop.
     */
    volatile boolean reading = false;
    private boolean opened = false;
    /**
     * Polled by writeBytes before each chunk of a long write; while it is true, the write waits in
     * 10 ms sleeps.
     */
    public static volatile boolean isFUll=false;
    
    /**
     * 数据接收事件
     */
    SerialPortDataReceived dataListener=null;
    
    /**
     * 设置接收数据监听器
     */
    public void setOnserialportDataReceived(SerialPortDataReceived listener) {
    	dataListener=listener;
    }
    
    /**打开串口*/
    final boolean openPort() {
        return openPortWithParams(SerialPortParam.Device, SerialPortParam.baudRate, 0, SerialPortParam.dataBits, SerialPortParam.stopBits, SerialPortParam.timeout, SerialPortParam.Flowcontrol);
    }

    
    /**根据指定的路径和波特率打开串口*/
    final boolean openDevice(String path, int baudrate) {
        return openPortWithParams(path, baudrate, 0, SerialPortParam.dataBits, SerialPortParam.stopBits, SerialPortParam.timeout, SerialPortParam.Flowcontrol);
    }
    
    /**
     * 按指定的参数打开串口
     */
    private boolean openPortWithParams(String path, int baudrate, int flags, int dataBits, int stopBits, int timeout, int flowcontrol) {
        try {
            // An open port is closed first, so its descriptor and reader don't outlive this open.
            closePort();
            mFd = open(path, baudrate, 0, dataBits, stopBits, timeout, flowcontrol);
            if (mFd == null) {
                Log.e("SerialPort", "native open returns null");
                return false;
            }
            // Streams are built before the reader starts because ReadThread reads inputStream, and
            // reading is set true before start, or the new loop would exit at once.
            inputStream = new FileInputStream(mFd);
            outputStream = new FileOutputStream(mFd);
            outputStream.flush();
            readThread = new ReadThread(this);
            reading = true;
            readThread.start();
            opened = true;
            return true;
        } catch (Throwable e) {
            // Checked exceptions from flush or the native open escape unwrapped through rethrow.
            throw rethrow(e);
        }
    }


    /**根据已经打开端口启动读取串口数据*/
    final void startReading() {
        if (opened) {
            // Only acts after stopReading has dropped the previous reader, since
            // openPortWithParams already starts one.
            if (readThread == null) {
                readThread = new ReadThread(this);
                reading = true;
                readThread.start();
                Log.i("NGX", "Read Thread Started");
            }
        }
    }

    /**根据已经打开端口停止读取串口数据*/
    final void stopReading() {
        if (opened && reading) {
            if (readThread != null) {
                // Clearing reading ends the loop at its next check; the reference is dropped so
                // startReading can make a new thread.
                reading = false;
                readThread.interrupt();
                readThread = null;
            }
        }
    }

    /**关闭串口*/
    final boolean closePort() {
        // Always returns true, even when the native close throws, because that exception is only
        // logged. The read loop ends once it sees its interrupt or inputStream set to null.
        if (mFd != null) {
            try {
                if (readThread != null) {
                    readThread.interrupt();
                    readThread = null;
                }
                // If the native close throws, logging is the only effect: mFd, the streams and
                // opened keep their values.
                close();
                mFd = null;
                inputStream = null;
                outputStream = null;
                opened = false;
            } catch (Exception ex) {
                Log.e("SerialPort", ex.getMessage());
            }
        }
        return true;
    }
    
    /**
     * 向串口写数据 data byte[] 需要写入的字节数组
     */
    final boolean writeBytes(byte[] data) {
        // Data of at most 256 bytes goes out in one write and returns at once. Longer data is sent
        // as full 256-byte chunks at offset i << 8 (i times 256), each followed by a 10 ms sleep,
        // then a remainder chunk; e.g. 600 bytes gives chunks at 0 and 256 and an 88-byte tail
        // from offset 512.
        try {
            Log.i("NGX","total bytes: " + data.length );
            int sendCount = data.length;
            int sentCount  = 0;
            try {
                if (outputStream == null)
                {
                    // A null outputStream means no port is open; the outer catch rethrows this
                    // exception unchecked.
                    throw new Exception("Printer is not connected");
                }

                if (data.length <= 256) {
                    outputStream.write(data);
                    return true;
                }
                else
                {
                    byte[] chunk =new byte[256];
                    for (int i=0;i<data.length/256;i++)
                    {
                        System.arraycopy(data, i << 8, chunk, 0, 256);
                        while (true)
                        {
                            if(isFUll==false) {	
                            	Log.i("NGX","Is Full: false");
                                outputStream.write(chunk);
                                sentCount = sentCount + 256;
                                Log.d("NGX","Total bytes sent till now: " + sentCount);
                                Thread.sleep(10);
                                break;
                                
                            }else{
                                Log.i("NGX","Is Full: True");
                                Thread.sleep(10);
                            }
                        }
                    }
                    if (data.length % 256 != 0)
                    {
                        chunk = new byte[data.length % 256];
                        System.arraycopy(data,  (data.length/256) << 8, chunk, 0, chunk.length);
                        while (true)
                        {
                            if(isFUll==false) {
                                Log.i("Is Full", "false");
                                outputStream.write(chunk);
                                sentCount = sentCount + chunk.length;
                                Log.d("NGX","Total bytes sent till now: " + sentCount);
                                break;
                            }
                            else
                            {
                                Log.i("Is Full","True");
                                Thread.sleep(10);
                            }
                        }
                    }

                }
                // sentCount is only counted on the chunked path, and this comparison is only
                // logged, not returned.
                if(sendCount == sentCount) {
                    Log.d("NGX","all bytes sent");
                }else {
                    Log.d("NGX","few bytes missed " + (sendCount - sentCount));
                }
            } catch (IOException e) {
                Log.e("SerialPort", e.getMessage());
                throw e;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
        return true;
    }

    /*** 读取串口中的数据 长度为  length*/
    public byte[] Read(int length) {
        // Removes length bytes from the head of receiveQueue, oldest first, so each byte is
        // returned once.
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; ++i) {
            buffer[i] = receiveQueue.pollFirst();
        }
        return buffer;
    }

    /*** 读取串口所有数据根据 GetSize() 方法获取大小*/
    public byte[] Reada() {
        // Drains the bytes queued when GetSize is called; bytes the reader adds afterwards stay
        // queued.
        return Read(GetSize());
    }

    /*** 获取串口数据长度*/
    public int GetSize() {
        return receiveQueue.size();
    }

    /**
     * Filled by ReadThread and drained by Read; ArrayDeque grows past its initial 2048 capacity as
     * needed.
     */
    Deque<Byte> receiveQueue = new ArrayDeque<>(2048);

    private static native FileDescriptor open(String path, int baudrate, int flags, int dataBits, int stopBits, int timeout, int flowcontrol);

    private native void close();

    static {
        // Loads the native library holding open and close when the class is first initialized.
        System.loadLibrary("serial_port");
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
        // throwable is thrown as is; callers write throw rethrow(...) so the compiler sees the
        // path end.
        throw (T) thrown;
    }

}
