/*
 * Reads the shared SerialPort's input stream in 1024-byte blocks, passing each block to its data
 * listener and queuing its bytes.
 */
package android.serialport.api;

import android.util.Log;

import java.io.IOException;

/**
 * 从串口中不停地读数据线程
 */
final class ReadThread extends Thread {
	private SerialPort serialPort;

	ReadThread(SerialPort port) {
		serialPort = port;
	}

	@Override
	public final void run() {
		super.run();

		int readCount = 0;
		byte[] buffer = new byte[1024];
		// Ends when reading is cleared, on interrupt, or once inputStream is null; an IOException
		// is only logged and the loop goes on.
		while (serialPort.reading && !isInterrupted())
			try {
				if (serialPort.inputStream != null) {
					if ((readCount = serialPort.inputStream.read(buffer, 0, buffer.length)) > 0) {
						if (serialPort.dataListener != null) {
							serialPort.dataListener.onDataReceivedListener(buffer, readCount);
						}
						for (int i = 0; i < readCount; i++) {
							serialPort.receiveQueue.add(buffer[i]);
						}
					}
				} else {
					break;
				}
			} catch (IOException ex) {
				Log.e("ReadThread", ex.getMessage());
			}
	}
}
